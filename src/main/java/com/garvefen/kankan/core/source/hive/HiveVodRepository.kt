package com.garvefen.kankan.core.source.hive

import com.garvefen.kankan.core.domain.CarouselItem
import com.garvefen.kankan.core.domain.Category

/** mode 为 0 时按 1 处理；列数非正时默认 3 列。 */
fun CateTabDto.toCategory(): Category =
    Category(id, name, typeId, if (mode == 0) 1 else mode, if (columnCount > 0) columnCount else 3, icon)

/** 封面为空白时改用 picLink。 */
fun CarouselDto.toCarouselItem(): CarouselItem =
    CarouselItem(id = id, title = title, cover = if (cover.isBlank()) {
            // picLink is used as-is, even when it is blank too.
            picLink
        } else {
            cover
        }, link = link, themeColor = themeColor)
