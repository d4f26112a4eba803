package com.garvefen.kankan.core.player

/**
 * 播放器缓冲配置（毫秒）。
 *
 * - [minBufferMs]：最少缓冲时长。
 * - [maxBufferMs]：最多缓冲时长。
 * - [bufferForPlaybackMs]：起播所需的缓冲时长。
 * - [bufferForPlaybackAfterRebufferMs]：卡住后恢复播放所需的缓冲时长。
 */
data class BufferDurations(
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForPlaybackAfterRebufferMs: Int,
)
