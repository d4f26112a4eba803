/*
 * Draws a small single-line label. clip comes before background so the fill has 4dp rounded
 * corners, and padding comes after so the text sits inside the fill. Text longer than the
 * available width ends in an ellipsis.
 */
package com.garvefen.kankan.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvefen.kankan.ui.theme.Xjk

/** 演员小标签：单行，chip 底色。 */
@Composable
fun ActorChip(text: String) {
    Text(
        text,
        color = Xjk.textSecondary,
        fontSize = 11.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Xjk.chipBg)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}
