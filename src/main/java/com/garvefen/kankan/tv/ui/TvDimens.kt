/*
 * Fixed dp sizes for the TV layout: rail, padding, posters, focus border, buttons and list rows.
 */
package com.garvefen.kankan.tv.ui

import androidx.compose.ui.unit.dp

/** TV 大屏尺寸体系 */
object TvDimens {
    val railWidth = 208.dp
    val screenPadding = 48.dp
    val contentTop = 28.dp
    val posterWidth = 164.dp
    val posterGap = 20.dp
    val rowTitle = 48.dp
    val focusBorder = 3.dp
    val buttonHeight = 52.dp
    val listRowHeight = 68.dp
}
