@file:JvmName("PlaybackEngineKt")

package com.garvefen.kankan.core.player

import android.net.Uri
import java.io.File
import kotlin.ranges.coerceIn

/**
 * 把「预加载秒数」归一到目标区间，并推算一组缓冲阈值。
 *
 * 边界：
 *  - maxBuffer：预加载秒数（限制在 [MIN_PRELOAD_SECONDS]..[MAX_PRELOAD_SECONDS]）对应的毫秒数。
 *  - minBuffer：maxBuffer 的 90%。
 *  - bufferForPlayback：起播缓冲门槛，取 2s 与 maxBuffer / 4 中较小者。
 *  - rebuffer：缓冲中起播需要的时长，取 5s 与 maxBuffer / 2 中较小者。
 */
fun bufferDurationsFor(preloadSeconds: Int): BufferDurations {
    // Example: 120 gives 120000 max, 108000 min, 2000 play, 5000 rebuffer. 0 is raised to 5,
    // giving 5000, 4500, 1250, 2500.
    val maxTargetSec = preloadSeconds.coerceIn(MIN_PRELOAD_SECONDS, MAX_PRELOAD_SECONDS)
    val maxBufferMs = maxTargetSec * 1_000
    // This keeps min between 1 and max, and at or above both start thresholds.
    val minBufferMs = (maxBufferMs * 9 / 10).coerceIn(1, maxBufferMs)
    val playMs = minOf(2_000, maxBufferMs / 4)
    val rebufferMs = minOf(5_000, maxBufferMs / 2)
    return BufferDurations(minBufferMs, maxBufferMs, playMs, rebufferMs)
}

/** 提取本地文件（file:// 或无 scheme 的路径）；对远程 url / 解析失败返回 null。 */
internal fun toLocalFile(url: String): File? {
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
    // A missing scheme counts as a plain path. Any scheme other than file returns null.
    if (uri.scheme?.equals("file", ignoreCase = true) == false) return null
    return uri.path?.takeIf { it.isNotBlank() }?.let(::File)
}

private const val MIN_PRELOAD_SECONDS = 5

/** 预加载秒数的上限。 */
private const val MAX_PRELOAD_SECONDS = 120
