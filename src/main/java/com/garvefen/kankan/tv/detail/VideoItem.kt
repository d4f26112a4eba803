/*
 * Renders a poster card 112 dp wide for the video at each list index. A click passes that video's
 * id to onOpenVideo.
 */
package com.garvefen.kankan.tv.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.tv.ui.TvPosterCard

class VideoItem(
    private val items: List<Video>,
    private val onOpenVideo: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        // The index must lie within items, or this lookup throws.
        val video = items[p2]
        TvPosterCard(
            video = video,
            onClick = { onOpenVideo(video.id) },
            width = 112.dp,
        )
    }
}
