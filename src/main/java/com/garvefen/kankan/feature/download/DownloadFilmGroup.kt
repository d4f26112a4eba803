/*
 * Combines all download tasks of one film into a single row model: counts per state, summed byte
 * totals and an overall progress, all recomputed from tasks on every read. summaryLine turns these
 * values into a Chinese status line by picking one state label by priority, then appending the
 * percentage and, through formatBytes, the downloaded size.
 */
package com.garvefen.kankan.feature.download

import com.garvefen.kankan.core.download.DownloadStatus
import com.garvefen.kankan.core.download.DownloadTask

internal data class DownloadFilmGroup(
    val key: String,
    val vodId: String,
    val title: String,
    val poster: String,
    val tasks: List<DownloadTask>,
) {
    val episodeCount: Int get() = tasks.size
    val activeCount: Int get() = tasks.count { it.isActive }
    val pausedCount: Int get() = tasks.count { it.isPaused }
    val completedCount: Int get() = tasks.count { it.status == DownloadStatus.COMPLETED }
    val failedCount: Int get() = tasks.count { it.status == DownloadStatus.FAILED }
    val canceledCount: Int get() = tasks.count { it.status == DownloadStatus.CANCELED }
    val activeTasks: List<DownloadTask> get() = tasks.filter { it.isActive }
    val pausedTasks: List<DownloadTask> get() = tasks.filter { it.isPaused }
    val downloadedBytes: Long get() = tasks.sumOf { it.downloadedBytes }
    val totalBytes: Long get() = tasks.sumOf { it.totalBytes }
    val progress: Float
        get() {
            // Progress is weighted by bytes, so larger episodes count more: tasks of 100 and 300
            // bytes with 50 and 300 downloaded give 350/400 = 0.875.
            if (totalBytes > 0L) {
                return (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
            }
            // Checked before averaging because average() of an empty list is NaN.
            if (tasks.isEmpty()) return 0f
            // No known sizes: fall back to the mean of the per-task progress values.
            return tasks.map { it.progress }.average().toFloat().coerceIn(0f, 1f)
        }
    val summaryLine: String
        get() = buildString {
            // Only the first matching branch is shown, so completed or failed counts stay hidden
            // while any task is active or paused.
            when {
                activeCount > 0 && pausedCount > 0 -> {
                    append(activeCount)
                    append(" 集下载中 · ")
                    append(pausedCount)
                    append(" 集暂停")
                }
                activeCount > 0 -> {
                    append(activeCount)
                    append(" 集下载中")
                }
                pausedCount > 0 -> {
                    append(pausedCount)
                    append(" 集已暂停")
                }
                completedCount > 0 -> {
                    append(completedCount)
                    append(" 集已完成")
                }
                failedCount > 0 -> {
                    append(failedCount)
                    append(" 集失败")
                }
                else -> {
                    // Reached when no task is active, paused, completed or failed, including an
                    // empty group, which reads as 0 canceled.
                    append(canceledCount)
                    append(" 集已取消")
                }
            }
            append(" · ")
            // toInt truncates, so a progress of 0.999 shows as 99%.
            append((progress * 100).toInt())
            append('%')
            if (downloadedBytes > 0L) {
                append(" · ")
                append(formatBytes(downloadedBytes))
            }
        }
}
