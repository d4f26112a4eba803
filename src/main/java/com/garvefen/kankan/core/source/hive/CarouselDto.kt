package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.Serializable

/**
 * Hive 轮播项。字段名一一对应 JSON key。
 */
@Serializable
data class CarouselDto(
    val id: Int = 0,
    val title: String = "",
    val cover: String = "",
    val picLink: String = "",
    val link: String = "",
    val description: String = "",
    val themeColor: String = "",
    val sort: Int = 0,
)
