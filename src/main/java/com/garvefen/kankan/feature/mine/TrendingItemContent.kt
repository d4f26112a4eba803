/*
 * Adds trending posters to any lazy list scope, so a row or column can place them among its other
 * items.
 */
package com.garvefen.kankan.feature.mine

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.ui.components.PosterCell

// One 104dp-wide poster per trending video; tapping it opens the video by id.
internal fun LazyListScope.trendingItems(
    videos: List<Video>,
    onOpenVideo: (videoId: String) -> Unit,
) {
    // remember keyed on both the callback and the video gives each poster the same click lambda
    // across recompositions until either key changes.
    items(videos) { video ->
        PosterCell(video = video, modifier = Modifier.width(104.dp), onClick = remember(onOpenVideo, video) { { onOpenVideo(video.id) } })
    }
}
