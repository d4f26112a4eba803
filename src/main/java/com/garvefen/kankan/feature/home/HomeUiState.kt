/*
 * Holds the home screen's immutable state, split into a decorated area (carousels,
 * continue-watching, sections) and a filtered category listing with paging fields. The computed
 * properties pick the active category by index and decide which area applies.
 */
package com.garvefen.kankan.feature.home

import com.garvefen.kankan.core.domain.CarouselItem
import com.garvefen.kankan.core.domain.Category
import com.garvefen.kankan.core.domain.ContinueWatching
import com.garvefen.kankan.core.domain.FilterGroup
import com.garvefen.kankan.core.domain.HomeSection
import com.garvefen.kankan.core.domain.Video

data class HomeUiState(
    val categories: List<Category> = emptyList(),
    val selectedIndex: Int = 0,
    // 装饰区状态。
    val carousels: List<CarouselItem> = emptyList(),
    val continueWatching: List<ContinueWatching> = emptyList(),
    val sections: List<HomeSection> = emptyList(),
    val homeLoading: Boolean = true,
    val homeRefreshing: Boolean = false,
    val homeError: String? = null,
    // 分类页状态。
    val filters: List<FilterGroup> = emptyList(),
    val selectedFilters: Map<String, String> = emptyMap(),
    val videos: List<Video> = emptyList(),
    val categoryLoading: Boolean = false,
    val categoryRefreshing: Boolean = false,
    val categoryError: String? = null,
    val page: Int = 1,
    val hasMore: Boolean = true,
    val loadingMore: Boolean = false,
    val categoryTotal: Int? = null,
) {
    /**
     * Yields null when selectedIndex is out of range, for example index 0 while categories is
     * still empty.
     */
    val currentCategory: Category? get() = categories.getOrNull(selectedIndex)
    /**
     * Falls back to true when no category resolves, so the default empty state counts as the
     * decorated area.
     */
    val isDecorated: Boolean get() = currentCategory?.isDecorated ?: true
}
