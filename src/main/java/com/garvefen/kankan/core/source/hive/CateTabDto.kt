/*
 * Holds one category tab decoded with kotlinx.serialization, including layout and styling
 * settings, nested carousel and section lists, and integer flags that choose which item fields to
 * show. Its only computed member derives isDecorated from mode, so callers need not compare mode
 * themselves.
 */
package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys decode as 0, an empty string, an empty list,
 * or null for typeId. The property showOrderBy reads the JSON key showOrder.
 */
@Serializable
data class CateTabDto(
    val id: Int = 0,
    val name: String = "",
    val mode: Int = 0,               // 2 = 修饰
    val typeId: Int? = null,
    val state: Int = 0,
    val displayOrder: Int = 0,
    val enableThemeColor: Int = 0,
    val color: String = "",
    val columnCount: Int = 0,
    val coverAlignment: String = "",
    val width: String = "",
    val height: String = "",
    val autoPlay: Int = 0,
    val playInterval: Int = 0,
    val borderRadius: Int = 0,
    val showType: Int = 0,
    val icon: String = "",
    val footerListText: String = "",
    val carousels: List<CarouselDto> = emptyList(),
    val sections: List<SectionDto> = emptyList(),
    val showYear: Int = 0,
    val showRating: Int = 0,
    val showRemarks: Int = 0,
    val showRegion: Int = 0,
    val showLanguage: Int = 0,
    val showCategory: Int = 0,
    val showDecade: Int = 0,
    val showState: Int = 0,
    val showVersion: Int = 0,
    val showStar: Int = 0,
    val showDirector: Int = 0,
    @SerialName("showOrder") val showOrderBy: Int = 0,
    val defaultDecadeDisplay: Int = 0
) {
    /** 是否为修饰栏目 */
    val isDecorated: Boolean get() = mode == 2
}
