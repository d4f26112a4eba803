/*
 * Groups continue-watching entries, sections, categories and carousels, each list defaulting to
 * empty when not supplied.
 */
package com.garvefen.kankan.core.domain

data class HomeFeed(
    val continueWatching: List<ContinueWatching> = emptyList(),
    val sections: List<HomeSection> = emptyList(),
    val categories: List<Category> = emptyList(),
    val carousels: List<CarouselItem> = emptyList(),
)
