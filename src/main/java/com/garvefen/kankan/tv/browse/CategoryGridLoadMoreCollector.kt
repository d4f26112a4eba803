package com.garvefen.kankan.tv.browse

import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

internal class CategoryGridLoadMoreCollector(
    private val latestSize: State<Int>,
    private val latestLoadMore: State<() -> Unit>,
) : FlowCollector<Int> {
    /**
     * Size is read on every emission, so items appended since collection began count. With 30
     * items, index 24 or later requests more. An empty grid never does.
     */
    override suspend fun emit(value: Int) {
        val size = latestSize.value
        // Request the next page once focus gets within the last six items.
        if (size > 0 && value >= size - 6) {
            latestLoadMore.value()
        }
    }
}
