/*
 * Wraps the Material horizontal divider with a fixed thickness and theme colour, leaving its
 * length to the caller's modifier.
 */
package com.garvefen.kankan.ui.components

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvefen.kankan.ui.theme.Xjk

/** 0.5dp 细分割线，颜色 [Xjk.divider]。 */
@Composable
fun HDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier = modifier, thickness = 0.5.dp, color = Xjk.divider)
}
