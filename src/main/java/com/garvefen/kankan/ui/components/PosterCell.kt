/*
 * Renders one video as a clickable poster using the Video's poster, score, remark and title
 * fields. Inside the cover Box the image is composed first, and the badge and remark strip come
 * after it, so both draw over the picture.
 */
package com.garvefen.kankan.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.image.CoverUri
import com.garvefen.kankan.ui.theme.Xjk

/**
 * 海报格：封面（右上评分、底部备注）+ 单行标题。宽度由 [modifier] 决定，
 * 封面高度按 [aspectRatio]（宽 / 高）算出。
 */
@Composable
fun PosterCell(
    video: Video,
    modifier: Modifier = Modifier,
    aspectRatio: Float = 3f / 4f,
    onClick: () -> Unit,
) {
    Column(modifier = modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick)) {
        // With the default 3/4 ratio, a 90dp-wide cell gets a 120dp cover. A 16/9 ratio would give
        // about 51dp.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(aspectRatio)
                .clip(RoundedCornerShape(8.dp)).background(Xjk.surfaceAlt),
        ) {
            AsyncImage(
                model = CoverUri.wrap(video.poster),
                contentDescription = video.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // The badge is skipped when score is null, and also when it is 0.0 or negative, so a
            // zero score shows no badge.
            video.score?.takeIf { it > 0.0 }?.let {
                ScorePill(it, Modifier.align(Alignment.TopEnd).padding(4.dp))
            }
            // The gradient runs from transparent to maskBottom behind the white text. The extra
            // 8dp top padding lengthens the fade above the text.
            if (video.remark.isNotBlank()) {
                Text(
                    video.remark,
                    color = Color.White,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Xjk.maskBottom)))
                        .padding(start = 6.dp, end = 6.dp, top = 8.dp, bottom = 4.dp),
                )
            }
        }
        // Unlike the remark, the title is always drawn, even when it is blank.
        Text(
            video.title,
            color = Xjk.textPrimary,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
