/*
 * Shows one continue-watching entry as a column of cover, title and optional episode line, with
 * the whole column as a single click target. The cover keeps a 3:4 ratio against whatever width
 * the caller gives, and the progress track overlays its bottom edge.
 */
package com.garvefen.kankan.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.garvefen.kankan.core.image.CoverUri
import com.garvefen.kankan.ui.theme.Xjk

/**
 * 继续观看卡：竖版封面（底部进度条）+ 标题 + 集数。
 * [progress] 为 0..1，null 时不画进度条。
 */
@Composable
fun ContinueCard(
    title: String,
    posterUrl: String,
    episodeLabel: String,
    progress: Float?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // clip precedes clickable, so the press ripple is bounded by the same 8dp rounded corners.
    Column(modifier = modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick)) {
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(3f / 4f)
                .clip(RoundedCornerShape(8.dp)).background(Xjk.surfaceAlt),
        ) {
            AsyncImage(
                model = CoverUri.wrap(posterUrl),
                contentDescription = title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            if (progress != null) {
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp).background(Xjk.progressTrack)) {
                    // A value of 0.4 fills 40 percent of the track's width. 1.5 is pinned to a
                    // full bar, and negative values draw nothing.
                    Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(3.dp).background(Xjk.progressActive))
                }
            }
        }
        Text(
            title,
            color = Xjk.textPrimary,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp),
        )
        // A blank episode label drops the second line, so cards without one are shorter.
        if (episodeLabel.isNotBlank()) {
            Text(episodeLabel, color = Xjk.textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
