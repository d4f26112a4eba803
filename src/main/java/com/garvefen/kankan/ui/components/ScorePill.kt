/*
 * Formats a score and shows it as a small rounded badge, with clip placed before background so the
 * fill is a pill.
 */
package com.garvefen.kankan.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvefen.kankan.ui.theme.Xjk
import java.util.Locale

/** 评分角标：半透明黑底、金色字，如「8.8」。 */
@Composable
fun ScorePill(score: Double, modifier: Modifier = Modifier) {
    // The text comes from formatScore below. It uses Locale.ROOT, so the separator is always a
    // point and never 8,8 under a comma-decimal locale. Values are not clamped, so 10.0 prints as
    // 10.0.
    Text(
        formatScore(score),
        color = Xjk.gold,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Xjk.scoreBadge)
            .padding(horizontal = 5.dp, vertical = 1.dp),
    )
}

/** 评分保留一位小数：8.76 →「8.8」，与语言区域无关。 */
fun formatScore(score: Double): String = String.format(Locale.ROOT, "%.1f", score)
