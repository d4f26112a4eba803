/*
 * Draws one search result in a lazy grid as a poster card, reading the video by index from a fixed
 * list. Only index 0 is given the shared focus requester, so focus can be sent to the first
 * result.
 */
package com.garvefen.kankan.tv.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.garvefen.kankan.core.domain.Video

internal class ResultItemContent(
    private val items: List<Video>,
    private val onOpen: (Video) -> Unit,
    private val firstResultFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be inside items, or this lookup throws.
        val video = items[index]
        TvSearchPosterCard(
            video = video,
            onClick = remember(onOpen, video) { { onOpen(video) } },
            requester = if (index == 0) firstResultFocus else null,
        )
    }
}
