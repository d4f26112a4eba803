/*
 * Groups the player's callbacks for playback, episodes and sources, danmaku, intro and outro
 * skipping, panels and navigation into one value, with every field defaulting to a no-op lambda so
 * callers supply only the handlers they use.
 */
package com.garvefen.kankan.tv.player

import com.garvefen.kankan.core.danmaku.DanmakuSettings

/**
 * This is a plain class, not a data class, so two instances holding the same handlers still
 * compare unequal. A default that takes a value, such as onSeekTo, simply ignores it until a
 * handler is given.
 */
class TvPlayerActions(
    val onBack: () -> Unit = {},
    val onInteract: () -> Unit = {},
    val onTogglePlay: () -> Unit = {},
    val onSeekTo: (Long) -> Unit = {},
    val onPrevEpisode: () -> Unit = {},
    val onNextEpisode: () -> Unit = {},
    val onSelectEpisode: (Int) -> Unit = {},
    val onSelectSource: (String) -> Unit = {},
    val onSetSpeed: (Float) -> Unit = {},
    val onToggleDanmaku: () -> Unit = {},
    val onSetDanmakuSettings: (DanmakuSettings) -> Unit = {},
    val onRetryDanmaku: () -> Unit = {},
    val onSetIntroEnabled: (Boolean) -> Unit = {},
    val onStepIntroSeconds: (Int) -> Unit = {},
    val onMarkIntro: () -> Unit = {},
    val onSetOutroEnabled: (Boolean) -> Unit = {},
    val onStepOutroSeconds: (Int) -> Unit = {},
    val onMarkOutro: () -> Unit = {},
    val onRefresh: () -> Unit = {},
    val onRetry: () -> Unit = {},
    val onRefreshEntitlement: () -> Unit = {},
    val onReloadDetail: () -> Unit = {},
    val onSwitchSource: () -> Unit = {},
    val onToggleFavorite: () -> Unit = {},
    val onOpenWatchTogether: () -> Unit = {},
    val onOpenPanel: (TvPlayerPanel) -> Unit = {},
    val onClosePanel: () -> Unit = {},
    val onOpenVideo: (String) -> Unit = {}
)
