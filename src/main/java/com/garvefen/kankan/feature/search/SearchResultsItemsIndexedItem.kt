/*
 * Draws one search-result row for a list index by taking the video stored there and rendering
 * SearchResultRow with it.
 */
package com.garvefen.kankan.feature.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garvefen.kankan.core.domain.Video

@Suppress("UnusedReceiverParameter")
private class SearchResultsItemsIndexedItem(
    private val items: List<Video>,
    private val onOpenVideo: (Video) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val video = items[index]
            SearchResultRow(
                video = video,
                onClick = { onOpenVideo(video) },
            )
    }
}
