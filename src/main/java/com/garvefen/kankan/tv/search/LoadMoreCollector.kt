/*
 * Triggers onLoadMore when a collected grid index reaches the last result of one captured state.
 */
package com.garvefen.kankan.tv.search

import com.garvefen.kankan.feature.search.SearchUiState
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val state: SearchUiState,
    private val onLoadMore: () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 10 results, index 9 or more triggers; with no results, every index triggers.
        if (value >= state.results.size - 1) {
            onLoadMore()
        }
    }
}
