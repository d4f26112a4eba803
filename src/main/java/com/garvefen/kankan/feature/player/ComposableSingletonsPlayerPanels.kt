/*
 * Holds the leading icons for the player's drawer rows as top-level composable lambdas, each
 * drawing one AppIcons glyph through XjkIcon at 20.dp in Xjk.textSecondary.
 */
package com.garvefen.kankan.feature.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk

/**
 * Every drawer icon passes a null content description, so the row's own text must label it; as a
 * top-level val, one lambda instance is shared by all callers.
 */
internal val drawerSpeedIcon: @Composable () -> Unit = {
    XjkIcon(AppIcons.speedometer, contentDescription = null, size = 20.dp, tint = Xjk.textSecondary)
}

internal val drawerSkipIntroOutroIcon: @Composable () -> Unit = {
    XjkIcon(AppIcons.timer, contentDescription = null, size = 20.dp, tint = Xjk.textSecondary)
}

internal val drawerPipIcon: @Composable () -> Unit = {
    XjkIcon(AppIcons.pipOutline, contentDescription = null, size = 20.dp, tint = Xjk.textSecondary)
}

internal val drawerPrevEpisodeIcon: @Composable () -> Unit = {
    XjkIcon(AppIcons.skipPrev, contentDescription = null, size = 20.dp, tint = Xjk.textSecondary)
}

internal val drawerNextEpisodeIcon: @Composable () -> Unit = {
    XjkIcon(AppIcons.skipNext, contentDescription = null, size = 20.dp, tint = Xjk.textSecondary)
}
