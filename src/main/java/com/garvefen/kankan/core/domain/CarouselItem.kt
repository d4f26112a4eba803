/*
 * Carries one carousel entry; link and themeColor default to empty strings.
 */
package com.garvefen.kankan.core.domain

data class CarouselItem(
    val id: Int,
    val title: String,
    val cover: String,
    val link: String = "",
    val themeColor: String = "",
)
