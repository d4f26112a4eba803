package com.garvefen.kankan.feature.player

import com.garvefen.kankan.core.danmaku.DanmakuSettings

/**
 * 播放页所有动作的回调集合；未传入的回调默认为空操作。
 */
class PlayerActions(
  // ── 控制 ──
  val onBack: () -> Unit = {},
  val onToggleControls: () -> Unit = {},
  val onInteract: () -> Unit = {},
  val onTogglePlay: () -> Unit = {},
  val onSeekTo: (Long) -> Unit = {},
  val onToggleLock: () -> Unit = {},
  val onToggleFullscreen: () -> Unit = {},
  val onNextEpisode: () -> Unit = {},
  val onPrevEpisode: () -> Unit = {},
  // ── 面板开关 ──
  val onOpenSourceSheet: () -> Unit = {},
  val onOpenEpisodeSheet: () -> Unit = {},
  val onOpenSpeedPanel: () -> Unit = {},
  val onOpenSettingsSheet: () -> Unit = {},
  val onOpenIntroOutroPanel: () -> Unit = {},
  val onOpenSynopsis: () -> Unit = {},
  val onOpenDownload: () -> Unit = {},
  // ── 在面板内的具体动作 ──
  val onOpenVideo: (String) -> Unit = {},
  val onSelectSource: (String) -> Unit = {},
  val onSelectEpisode: (Int) -> Unit = {},
  val onSetSpeed: (Float) -> Unit = {},
  val onSetAutoPlayNext: (Boolean) -> Unit = {},
  val onSetBackgroundAudio: (Boolean) -> Unit = {},
  val onSetRememberSpeedPerVideo: (Boolean) -> Unit = {},
  val onSetAutoSwitchSource: (Boolean) -> Unit = {},
  val onSetIntroSeconds: (Int) -> Unit = {},
  val onSetOutroSeconds: (Int) -> Unit = {},
  val onSetIntroEnabled: (Boolean) -> Unit = {},
  val onSetOutroEnabled: (Boolean) -> Unit = {},
  val onMarkIntroHere: () -> Unit = {},
  val onMarkOutroHere: () -> Unit = {},
  // ── 弹幕动作 ──
  val onToggleDanmaku: () -> Unit = {},
  val onOpenDanmakuPanel: () -> Unit = {},
  val onDanmakuSettings: (DanmakuSettings) -> Unit = {},
  val onSendDanmaku: (String) -> Unit = {},
  val onRetryDanmaku: () -> Unit = {},
  // ── 子页面 / 沉浸模式 ──
  val onEnterPip: () -> Unit = {},
  /** 投屏入口；null = 不启用。 */
  val onOpenCast: (() -> Unit)? = null,
  /** 当前是否正在投屏。 */
  val casting: Boolean = false,
  /** 打开一起看房间。 */
  val onOpenWatchTogether: () -> Unit = {},
  /** 是否已在一起看房间中。 */
  val watchTogetherInRoom: Boolean = false,
  // ── 错误态 ──
  val onRetry: () -> Unit = {},
  val onRefreshEntitlement: () -> Unit = {},
  // ── 详情页功能 ──
  val onRefresh: () -> Unit = {},
  val onSwitchSource: () -> Unit = {},
  val onToggleFavorite: () -> Unit = {},
  // ── 手势 ──
  /** 长按加速开始。 */
  val onSpeedBoostStart: () -> Unit = {},
  /** 长按加速结束。 */
  val onSpeedBoostEnd: () -> Unit = {},
)
