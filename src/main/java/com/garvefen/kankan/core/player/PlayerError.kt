package com.garvefen.kankan.core.player

/** 播放错误展示态。 */
data class PlayerError(
    val message: String = "视频源长时间未响应，请重试或切换播放源",
    val technical: String? = null,
    val canRetry: Boolean = true,
    val canSwitchSource: Boolean = true,
    val needsEntitlement: Boolean = false,
    val canRefreshEntitlement: Boolean = false,
)
