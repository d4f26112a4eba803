package com.garvefen.kankan.tv.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.garvefen.kankan.core.domain.ContinueWatching
import com.garvefen.kankan.tv.ui.TvPosterCard

private class ContinueLaneItem(
    private val items: List<ContinueWatching>,
    private val onResume: (ContinueWatching) -> Unit,
    private val firstItemFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cw = items[index]
        val video = cw.video
        // Only index 0 receives firstItemFocus, so requesting it focuses the first card.
        TvPosterCard(
            video = video,
            onClick = { onResume(cw) },
            subtitle = if (cw.episodeIndex > 0) {
                "看到第 ${cw.episodeIndex} 集"
            } else {
                // Reached when episodeIndex is zero or negative; a blank name yields no subtitle.
                cw.episodeName.takeIf { it.isNotBlank() }
            },
            progress = cw.progress,
            focusRequester = if (index == 0) firstItemFocus else null,
        )
    }
}
