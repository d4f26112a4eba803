/*
 * Reads the video at an index and yields null for every row; an index out of range throws.
 */
package com.garvefen.kankan.feature.search

import com.garvefen.kankan.core.domain.Video

private class SearchResultsItemsIndexedContentType(
    private val items: List<Video>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = items[index].let { video -> null }
}
