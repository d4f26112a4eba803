package com.garvefen.kankan.feature.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon

// Empty content slot
internal val lambda_1_VideoPlayer: @Composable () -> Unit = {
}

/**
 * Top-level values, so every recomposition receives the same lambda instance. Screen readers
 * announce the contentDescription text, not the icon, so the same back icon is announced
 * differently in TopBarCore and WaitingOverlay.
 */
internal val lambda_2_TopBarTapToControls: @Composable () -> Unit = {
    XjkIcon(AppIcons.back, contentDescription = "返回", size = 22.dp, tint = Color.White)
}

internal val lambda_3_TopBarTapToControls: @Composable () -> Unit = {
    XjkIcon(AppIcons.moreVertical, contentDescription = "更多", size = 20.dp, tint = Color.White)
}

internal val lambda_4_TopBarCore: @Composable () -> Unit = {
    XjkIcon(AppIcons.back, contentDescription = "退出全屏", size = 22.dp, tint = Color.White)
}

internal val lambda_5_TopBarCore: @Composable () -> Unit = {
    XjkIcon(AppIcons.pipOutline, contentDescription = "小窗", size = 18.dp, tint = Color.White)
}

internal val lambda_7_MiniPlayerBar: @Composable () -> Unit = {
    XjkIcon(AppIcons.refresh, contentDescription = "刷新播放", size = 20.dp, tint = Color.White)
}

internal val lambda_8_MiniPlayerBar: @Composable () -> Unit = {
    XjkIcon(AppIcons.moreVertical, contentDescription = "更多", size = 20.dp, tint = Color.White)
}

internal val lambda_9_WaitingOverlay: @Composable () -> Unit = {
    XjkIcon(AppIcons.back, contentDescription = "返回", size = 22.dp, tint = Color.White)
}
