/*
 * Turns download byte counts, speeds and remaining time into short Chinese display strings.
 * formatBytes scales values in steps of 1024 and is reused by the speed, progress and size texts.
 * The other helpers return an empty string or a placeholder when size or speed is unknown.
 */
package com.garvefen.kankan.feature.download

import com.garvefen.kankan.core.download.DownloadStatus
import com.garvefen.kankan.core.download.DownloadTask
import java.util.Locale

internal fun formatBytes(bytes: Long): String {
    if (bytes <= 0L) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var index = 0
    // Stops at TB, so larger values stay in TB. For example, 1536 becomes 1.5 and prints "1.5 KB",
    // while 1023 stays at index 0 and prints "1023 B".
    while (value >= 1024.0 && index < units.lastIndex) {
        value /= 1024.0
        index++
    }
    // Locale.US keeps the decimal separator a dot whatever the device locale.
    return if (index == 0) "${value.toInt()} ${units[index]}" else String.format(Locale.US, "%.1f %s", value, units[index])
}

internal fun formatSpeed(bytesPerSec: Long): String {
    // The empty result lets formatTaskProgress leave out the speed part.
    if (bytesPerSec <= 0L) return ""
    return "${formatBytes(bytesPerSec)}/s"
}

internal fun formatTaskProgress(task: DownloadTask): String {
    val sizeText =
        when {
            task.totalBytes > 0L -> "${formatBytes(task.downloadedBytes)} / ${formatBytes(task.totalBytes)}"
            task.downloadedBytes > 0L -> formatBytes(task.downloadedBytes)
            else -> "准备中"
        }
    val speed = formatSpeed(task.speedBytesPerSec)
    return if (speed.isBlank()) sizeText else "$sizeText · $speed"
}

internal fun formatEta(task: DownloadTask): String {
    if (task.status != DownloadStatus.RUNNING) return ""
    if (task.totalBytes <= 0L || task.speedBytesPerSec <= 0L) return ""
    // Clamped so that a downloaded count above the total gives 0 remaining instead of a negative
    // value.
    val remaining = (task.totalBytes - task.downloadedBytes).coerceAtLeast(0L)
    // Integer division rounds down: 5000 bytes left at 1000 B/s gives 5 s, and anything less than
    // one second's worth gives 0, which shows "即将完成".
    val seconds = remaining / task.speedBytesPerSec
    if (seconds <= 0L) return "即将完成"
    val minutes = seconds / 60
    if (minutes <= 0L) return "剩余 $seconds 秒"
    if (minutes < 60) return "剩余 $minutes 分钟"
    val hours = minutes / 60
    // For example, 3725 s gives 62 minutes, which shows 1 hour and 2 minutes.
    return "剩余 $hours 小时 ${minutes % 60} 分"
}

internal fun taskSizeText(task: DownloadTask): String {
    return when {
        task.totalBytes > 0L -> formatBytes(task.totalBytes)
        task.downloadedBytes > 0L -> formatBytes(task.downloadedBytes)
        else -> "大小未知"
    }
}
