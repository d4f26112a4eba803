package com.garvefen.kankan.feature.mine

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.ui.components.PosterCell
import com.garvefen.kankan.ui.theme.Xjk

/** 「大家在追」竖版卡（104dp 宽）：海报格；非 [compact] 时标题下再加一行年份 / 地区。 */
@Composable
internal fun TrendingPosterCard(video: Video, compact: Boolean, onClick: () -> Unit) {
    Column(Modifier.width(104.dp)) {
        PosterCell(video = video, onClick = onClick)
        val meta = listOf(video.year, video.areas).filter { it.isNotBlank() }.joinToString(" / ")
        if (!compact && meta.isNotBlank()) {
            Text(meta, color = Xjk.textTertiary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
