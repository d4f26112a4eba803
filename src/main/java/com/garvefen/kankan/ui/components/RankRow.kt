/*
 * Draws one ranking entry as a rounded, clickable card whose whole area calls onClick. A
 * fixed-size poster box stacks the cover image, a rank badge in its top-left corner and an
 * optional score badge in its top-right corner. A weighted column fills the remaining width with
 * the title, a year/area line, a description and actor chips. Each optional line or badge is shown
 * only when its data is non-blank, non-empty or positive.
 */
package com.garvefen.kankan.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.garvefen.kankan.core.domain.RankingItem
import com.garvefen.kankan.core.image.CoverUri
import com.garvefen.kankan.ui.theme.Xjk

/** Horizontal rank row: 84×120 poster + rank badge, score badge, title, details and chips. */
@Composable
fun RankRow(item: RankingItem, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Modifier order matters: clip comes before background so the fill is rounded, and clickable
    // comes before padding so the padded margin also responds to taps.
    Row(
        verticalAlignment = Alignment.Top,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Xjk.bg)
            .clickable(onClick = onClick)
            .padding(12.dp),
    ) {
        // The poster frame is a fixed 84×120 dp; the surfaceAlt fill shows wherever the image
        // paints nothing.
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .size(width = 84.dp, height = 120.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Xjk.surfaceAlt),
        ) {
            // Crop fills the 120 dp height and trims any overflow, so posters of any aspect ratio
            // fill the frame.
            AsyncImage(
                model = CoverUri.wrap(item.video.poster),
                contentDescription = item.video.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
            )
            // rank badge
            val rankColor = when (item.rank) {
                // Only ranks 1 to 3 get their own colours; any other value, including 0 or a
                // negative rank, uses rankOther.
                1 -> Xjk.rank1
                2 -> Xjk.rank2
                3 -> Xjk.rank3
                else -> Xjk.rankOther
            }
            // The badge is declared after the image, so it draws on top of it; only its bottom-end
            // corner is rounded, so it sits flush against the poster's clipped top-left corner.
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .clip(RoundedCornerShape(bottomEnd = 8.dp))
                    .background(rankColor)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            ) {
                Text(
                    item.rank.toString(),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // score badge
            item.video.score?.takeIf { it > 0 }?.let { s ->
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Xjk.scoreBadge)
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                ) {
                    // This is reached only for a non-null score above zero, so a missing score or
                    // a score of 0 shows no badge at all.
                    Text(
                        formatScore(s),
                        color = Xjk.gold,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        // This leaves a fixed 12 dp gap between the poster and the text column.
        Spacer(Modifier.width(12.dp))

        // weight(1f) gives the column only the width left after the poster and spacer, so long
        // text is cut off rather than pushing the row wider.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                item.video.title,
                color = Xjk.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
            // Blank parts are dropped before joining. Year "2023" with blank areas gives "2023";
            // with areas "Japan" it gives "2023/Japan"; if both are blank the result is empty.
            val details = listOfNotNull(item.video.year.takeIf { it.isNotBlank() }, item.video.areas.takeIf { it.isNotBlank() })
                .joinToString("/")
            // An empty details string skips the line and its 5 dp top padding entirely.
            if (details.isNotBlank()) {
                Text(details, color = Xjk.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 5.dp))
            }
            // The description is capped at two lines and ends with an ellipsis if longer.
            if (item.desc.isNotBlank()) {
                Text(
                    item.desc,
                    color = Xjk.textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 7.dp),
                )
            }
            if (item.actorChips.isNotEmpty()) {
                Row(
                    Modifier.padding(top = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // take(4) shows at most four chips; any extra chips are dropped without any
                    // sign that more exist.
                    item.actorChips.take(4).forEach { ActorChip(it) }
                }
            }
        }
    }
}
