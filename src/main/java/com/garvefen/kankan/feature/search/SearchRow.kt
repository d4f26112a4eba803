/*
 * Renders one search result as a clickable horizontal row: a fixed-size poster on the left,
 * carrying a colored category tag and an optional score, and a text column on the right.
 * SearchResultRow derives its display strings from the Video through stateless private helpers.
 * categoryLabel picks the tag text, categoryColor maps that text to a theme color, and actorsLabel
 * and genresLabel turn delimiter-separated fields into short dot-joined lines. The remark, meta,
 * actor and genre lines are left out entirely when their derived string is blank, so sparse data
 * yields a shorter row.
 */
package com.garvefen.kankan.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.normalizeCategoryLabel
import com.garvefen.kankan.core.image.CoverUri
import com.garvefen.kankan.ui.components.ScorePill
import com.garvefen.kankan.ui.theme.Xjk

/**
 * These are the five category labels that genresLabel strips out of the type name, so a category
 * already shown on the poster is not repeated as a genre.
 */
private val CATEGORY_LABELS = setOf("电影", "剧集", "动漫", "综艺", "纪录片")

/**
 * Horizontal layout for search-results:
 * a left-anchored poster with a category label overlaid on its top-left corner
 * and a score pill at the bottom-right, plus a right column with title, a
 * compact tag chip (remark), meta line, and the resolved
 * actor / genre lines. The colored category label sits on the poster itself, not
 * as a separate text column.
 */
@Composable
fun SearchResultRow(
    video: Video,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // This spacer adds to the row's 16dp horizontal padding, so the poster starts 28dp from
        // the left edge.
        Spacer(Modifier.width(12.dp))
        // The clip and the surfaceAlt background come before the image, so the rounded placeholder
        // shows while the cover loads or if it fails.
        Box(
            modifier = Modifier
                .width(68.dp)
                .height(106.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Xjk.surfaceAlt),
            contentAlignment = Alignment.TopStart,
        ) {
            AsyncImage(
                model = CoverUri.wrap(video.poster),
                contentDescription = video.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // The label is computed once and reused for its color, so the text and the color
            // always agree.
            val categoryLabel = categoryLabel(video)
            val categoryColor = categoryColor(categoryLabel)
            // Only the top-start and bottom-end corners are rounded; the other two corners sit
            // flush against the poster's clipped top-left corner.
            Text(
                text = categoryLabel,
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 14.sp,
                maxLines = 1,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .clip(RoundedCornerShape(topStart = 8.dp, bottomEnd = 8.dp))
                    .background(categoryColor)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
            // The pill appears only for a non-null score above zero, so a score of 0.0 or a
            // negative score hides it rather than showing zero.
            video.score?.takeIf { it > 0.0 }?.let { score ->
                ScorePill(
                    score = score,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(4.dp),
                )
            }
        }
        Spacer(Modifier.width(24.dp))
        // weight(1f) gives this column all the width the poster and spacers leave, which is what
        // lets each single-line text ellipsize instead of pushing the row wider.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = video.title,
                color = Xjk.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The chip is shown only when the remark has visible characters; a whitespace-only
            // remark produces no empty pill.
            if (video.remark.isNotBlank()) {
                Box(
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Xjk.brandSoft)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                ) {
                    Text(
                        text = video.remark,
                        color = Xjk.brandDark,
                        fontSize = 12.sp,
                        lineHeight = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // Blank fields are dropped before joining, so there is never a dangling separator:
            // year "Y" and areas "A" give "Y · A", while a blank areas value gives just "Y".
            val meta = listOfNotNull(
                video.year.takeIf { it.isNotBlank() },
                video.areas.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            if (meta.isNotBlank()) {
                Text(
                    text = meta,
                    color = Xjk.textSecondary,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            // The actor line keeps at most three names, for example "A, B/C，D" becomes "A · B ·
            // C".
            val actorLine = actorsLabel(video)
            if (actorLine.isNotBlank()) {
                Text(
                    text = actorLine,
                    color = Xjk.textSecondary,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            val genreLine = genresLabel(video)
            if (genreLine.isNotBlank()) {
                Text(
                    text = genreLine,
                    color = Xjk.textSecondary,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}

/**
 * The fallback order is the normalized category, then the normalized type name, then the first raw
 * segment of the type name. For example, if neither normalizes and typeName is "X/Y", the label is
 * "X". A blank typeName falls through to the fixed default label.
 */
private fun categoryLabel(video: Video): String =
    normalizeCategoryLabel(video.category).takeIf { it.isNotBlank() }
        ?: normalizeCategoryLabel(video.typeName).takeIf { it.isNotBlank() }
        ?: video.typeName.split(',', '，', '/', '、').firstOrNull()?.trim().orEmpty().ifBlank { "影视" }

/**
 * Any label outside the five known categories, including the default and raw type-name segments,
 * gets typeUnknown.
 */
private fun categoryColor(label: String): Color = when (label) {
    "电影" -> Xjk.typeMovie
    "剧集" -> Xjk.typeTv
    "动漫" -> Xjk.typeAnime
    "综艺" -> Xjk.typeVariety
    "纪录片" -> Xjk.typeDocumentary
    else -> Xjk.typeUnknown
}

/** Up to four genres from the type name, leaving out the category labels. */
private fun genresLabel(video: Video): String =
    video.typeName.split(',', '，', '/')
        .map { it.trim() }
        .filter { it.isNotEmpty() && it !in CATEGORY_LABELS }
        .take(4)
        .joinToString(" · ")

/**
 * Empty pieces from doubled or trailing delimiters are removed before the limit is applied, so the
 * three slots go to real names.
 */
private fun actorsLabel(video: Video): String =
    video.actors.split(',', '，', '/')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .take(3)
        .joinToString(" · ")
