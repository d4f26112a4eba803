package com.garvefen.kankan.feature.home

import kotlinx.coroutines.flow.FlowCollector

/**
 * Receives the index of the last visible grid item and asks for the next page
 * once it is within two items of the end of the loaded videos.
 */
internal class CategoryGridLoadMore<T>(
  private val state: HomeUiState,
  private val onLoadMore: () -> Unit,
) : FlowCollector<Int> {
  /**
   * With 20 videos, an index of 18 or more requests a page. With no videos, any index qualifies.
   * Each qualifying emission calls onLoadMore again.
   */
  override suspend fun emit(value: Int) {
    if (state.hasMore && value >= state.videos.size - 2) {
      onLoadMore()
    }
  }
}
