package com.garvefen.kankan.tv.browse

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.tv.ui.TvPosterCard

internal class CategoryGridItem(
    private val items: List<Video>,
    private val onOpen: (String) -> Unit,
    private val cellWidth: Dp,
    private val firstItemFocus: FocusRequester,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val video = items[index]
        // Keyed on onOpen and video, so the lambda is rebuilt only when either changes.
        val onClick = remember(onOpen, video) { { onOpen(video.id) } }
        TvPosterCard(
            video = video,
            onClick = onClick,
            width = cellWidth,
            focusRequester = if (index == 0) firstItemFocus else null,
        )
    }
}
