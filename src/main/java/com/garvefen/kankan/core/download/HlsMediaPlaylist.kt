package com.garvefen.kankan.core.download

/**
 * 一条媒体播放列表（VOD 或直播快照）。
 *
 * [segments] 已按时间顺序排列。
 */
internal data class HlsMediaPlaylist(
    val segments: List<HlsSegment> = emptyList(),
    val targetDurationSec: Int = 1,
    val hasEndList: Boolean = false,
    val version: Int = 3,
    /** 变体带宽（bps）。 */
    val bandwidth: Long = 0L,
    /** 变体分辨率 `WxH`，可空。 */
    val resolution: String? = null
)
