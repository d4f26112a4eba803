/*
 * Builds a row key by passing an index and the video stored there to key; an index out of range
 * throws.
 */
package com.garvefen.kankan.feature.search

import com.garvefen.kankan.core.domain.Video

private class SearchResultsItemsIndexedKey(
    private val key: (Int, Video) -> Any,
    private val items: List<Video>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
