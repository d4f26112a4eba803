package com.garvefen.kankan.core.player

/** 格式化播放时间为 `MM:SS` 或 `H:MM:SS`；负值按 0 处理。 */
fun formatPlayerTime(ms: Long): String {
    // Truncates to whole seconds: 3,725,999 ms gives 1:02:05, and 59,999 ms gives 00:59.
    val totalSeconds = (ms.coerceAtLeast(0L) / 1000).toInt()
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}
