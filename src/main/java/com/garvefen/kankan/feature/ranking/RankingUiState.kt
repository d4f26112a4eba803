/*
 * Immutable state of the ranking screen; currentCategory resolves selectedIndex to a category, or
 * null when the index is out of range.
 */
package com.garvefen.kankan.feature.ranking

import com.garvefen.kankan.core.domain.Category
import com.garvefen.kankan.core.domain.RankingItem

data class RankingUiState(
    val categories: List<Category> = emptyList(),
    val selectedIndex: Int = 0,
    val items: List<RankingItem> = emptyList(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,
) {
    val currentCategory: Category?
        get() = categories.getOrNull(selectedIndex)
}
