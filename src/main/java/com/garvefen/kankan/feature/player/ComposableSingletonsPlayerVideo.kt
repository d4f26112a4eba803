/*
 * Defines the video overlay's icon slots as top-level composable lambdas drawn with XjkIcon in
 * white, plus an empty slot for places that must draw nothing.
 */
package com.garvefen.kankan.feature.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon

// Empty content slot
internal val emptySlot: @Composable () -> Unit = {
}

internal val backIcon: @Composable () -> Unit = {
    XjkIcon(AppIcons.back, contentDescription = "返回", size = 22.dp, tint = Color.White)
}

internal val moreIcon: @Composable () -> Unit = {
    XjkIcon(AppIcons.moreVertical, contentDescription = "更多", size = 20.dp, tint = Color.White)
}

/**
 * Draws the same back glyph as backIcon; only the content description differs.
 */
internal val exitFullscreenIcon: @Composable () -> Unit = {
    XjkIcon(AppIcons.back, contentDescription = "退出全屏", size = 22.dp, tint = Color.White)
}

/**
 * At 18.dp this is the smallest icon in the file, against 20.dp or 22.dp for the others.
 */
internal val pipIcon: @Composable () -> Unit = {
    XjkIcon(AppIcons.pipOutline, contentDescription = "小窗", size = 18.dp, tint = Color.White)
}

internal val refreshPlaybackIcon: @Composable () -> Unit = {
    XjkIcon(AppIcons.refresh, contentDescription = "刷新播放", size = 20.dp, tint = Color.White)
}

/**
 * Same arguments as moreIcon, kept as a separate value.
 */
internal val miniBarMoreIcon: @Composable () -> Unit = {
    XjkIcon(AppIcons.moreVertical, contentDescription = "更多", size = 20.dp, tint = Color.White)
}

/**
 * Matches backIcon in glyph, size and label.
 */
internal val waitingBackIcon: @Composable () -> Unit = {
    XjkIcon(AppIcons.back, contentDescription = "返回", size = 22.dp, tint = Color.White)
}
