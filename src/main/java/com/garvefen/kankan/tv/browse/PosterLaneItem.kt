/*
 * Draws the poster card for one list index: the Video at that index becomes a TvPosterCard whose
 * click calls onOpen with that Video.
 */
package com.garvefen.kankan.tv.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.tv.ui.TvPosterCard

private class PosterLaneItem(
    private val items: List<Video>,
    private val onOpen: (Video) -> Unit,
    private val subtitleFor: ((Video) -> String)?,
    private val progressFor: ((Video) -> Float?)?,
    private val firstItemFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val video = items[index]
        // Subtitle and progress stay null when their function is absent, and only the card at
        // index 0 gets firstItemFocus, so a focus request lands on the lane's first card.
        TvPosterCard(
            video = video,
            onClick = { onOpen(video) },
            subtitle = subtitleFor?.invoke(video),
            progress = progressFor?.invoke(video),
            focusRequester = if (index == 0) firstItemFocus else null,
        )
    }
}
