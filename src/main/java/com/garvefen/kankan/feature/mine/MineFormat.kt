/*
 * Stateless helpers that turn episode indices, millisecond durations and timestamps, byte counts
 * and playback speeds into display strings for the Mine page.
 */
package com.garvefen.kankan.feature.mine

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun formatEpisodeNumber(index: Int): String = "%02d".format(index)

/** 时钟格式：<1h 用 mm:ss，≥1h 用 h:mm:ss。*/
internal fun formatClock(ms: Long): String {
    if (ms <= 0) return "00:00"
    val totalSeconds = ms / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    // For example, 3,725,000 ms gives 1:02:05, and 125,000 ms gives 02:05.
    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}

/** 进度条右侧「剩 ×× 分钟」文案；未知总时长返回 null。*/
internal fun formatRemaining(positionMs: Long, durationMs: Long): String? {
    if (durationMs <= 0) return null
    // Rounds the remainder up to whole minutes, so 59,999 ms left gives 1. A position past the end
    // clamps to 0 and reads as finished.
    val minutes = (((durationMs - positionMs).coerceAtLeast(0) + 59_999) / 60_000).toInt()
    return if (minutes <= 0) "已看完" else "剩 $minutes 分钟"
}

/**
 * 将毫秒时间戳格式化成相对时间文案：
 * 刚刚 / N 分钟前 / N 小时前 / 昨天 / N 天前 / 30 天外退到日期 MM-dd。
 *
 * @param now 基准时间戳（毫秒，与 [updatedAt] 同源）；默认取当前时刻。
 */
internal fun relativeTime(updatedAt: Long, now: Long = System.currentTimeMillis()): String {
    // A future updatedAt clamps to 0 and reads as just now. The buckets truncate, so a 90-minute
    // delta shows 1 hour.
    val delta = (now - updatedAt).coerceAtLeast(0)
    return when {
        delta < 60_000L -> "刚刚"
        delta < 3_600_000L -> "${delta / 60_000}分钟前"
        delta < 86_400_000L -> "${delta / 3_600_000}小时前"
        delta < 172_800_000L -> "昨天"
        delta < 2_592_000_000L -> "${delta / 86_400_000}天前"
        else -> SimpleDateFormat("MM-dd", Locale.getDefault()).format(Date(updatedAt))
    }
}

/** 字节数格式化。*/
internal fun formatBytes(bytes: Long): String = when {
    bytes <= 0 -> "0 B"
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.0f KB".format(bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> "%.2f MB".format(bytes / (1024.0 * 1024))
    else -> "%.2f GB".format(bytes / (1024.0 * 1024 * 1024))
}

/** 倍速标签：百分位为 0 时保留一位小数 "1.5x"，其余两位小数 "1.25x"。*/
internal fun formatSpeed(speed: Float): String {
    // 1.5 rounds to 150, which is divisible by 10, giving 1.5x. 1.25 gives 125 and so 1.25x, and 2
    // gives 2.0x.
    val text = if (Math.round(speed * 100) % 10 == 0) "%.1f".format(speed) else "%.2f".format(speed)
    return "${text}x"
}
