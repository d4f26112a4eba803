/*
 * Serializable record of one episode's download, holding where it comes from, the resolved URL and
 * headers, progress counters, the output file and scheduling bookkeeping. Computed properties turn
 * these fields into a dedupe key, a 0..1 progress value, display names and status text.
 */
package com.garvefen.kankan.core.download

import kotlinx.serialization.Serializable

/** 一个下载任务（对应一集）。 */
@Serializable
data class DownloadTask(
    val id: String,
    val vodId: String,
    val videoTitle: String = "",
    val poster: String = "",
    // —— 定位到具体一集 ——
    val sourceKey: String = "",
    val sourceName: String = "",
    val episodeIndex: Int = 1,
    val episodeName: String = "",
    // —— 解析后的稳定输入 ——
    val url: String = "",
    val headers: Map<String, String> = emptyMap(),
    val format: String = "unknown",
    val kind: DownloadKind = DownloadKind.PROGRESSIVE,
    // —— 进度 ——
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val totalBytes: Long = 0,     // 渐进：总字节（可能为 0 = 未知）
    val downloadedBytes: Long = 0,
    val totalSegments: Int = 0,   // HLS：分片总数
    val doneSegments: Int = 0,
    val speedBytesPerSec: Long = 0,
    val error: String? = null,
    val qualityLabel: String = "",
    // —— 产物 ——
    val localPath: String = "",   // 渐进：文件绝对路径
    val localMime: String = "",
    // —— 调度 ——
    val reparseCount: Int = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
) {
    /**
     * Tasks for the same episode from the same source share this key, e.g. "v1|s2|3".
     */
    val dedupeKey: String get() = "$vodId|$sourceKey|$episodeIndex"
    val isActive: Boolean get() = status.isActive
    val isPaused: Boolean get() = status == DownloadStatus.PAUSED
    val isFinished: Boolean get() = status.isTerminal
    /** 0..1（HLS 用分片数，渐进用字节数；完成后恒为 1） */
    val progress: Float
        get() = when {
            // COMPLETED forces 1 even when the counters were never filled in.
            status == DownloadStatus.COMPLETED -> 1f
            // Segment counts win over bytes when both are set; e.g. 3 of 12 segments gives 0.25,
            // and with both totals 0 the result is 0.
            totalSegments > 0 -> doneSegments.toFloat() / totalSegments
            totalBytes > 0 -> downloadedBytes.toFloat() / totalBytes
            else -> 0f
        }.coerceIn(0f, 1f)

    val displayEpisodeName: String
        get() {
            val raw = episodeName.trim()
            // 无可读集名时降级为「第XX集」
            val hasReadableName = raw.any { it.isLetter() } // 含汉字/任意字母即视为可读集名
            // The fallback zero-pads the index, so index 5 gives "第05集".
            return if (raw.isBlank() || !hasReadableName) "第%02d集".format(episodeIndex)
            else raw
        }
    val displayTitle: String
        get() = listOf(videoTitle, displayEpisodeName).filter { it.isNotBlank() }.joinToString(" ")
    val statusText: String
        get() = when (status) {
            DownloadStatus.QUEUED -> "排队中"
            DownloadStatus.RUNNING -> "下载中 ${(progress * 100).toInt()}%"
            // A paused task shows its stored error message when one is present.
            DownloadStatus.PAUSED -> error?.takeIf { it.isNotBlank() } ?: "已暂停"
            DownloadStatus.COMPLETED -> "已完成"
            DownloadStatus.FAILED -> "下载失败"
            DownloadStatus.CANCELED -> "已取消"
        }
    /**
     * A completed task with no local path is still not playable.
     */
    val isPlayable: Boolean get() = status == DownloadStatus.COMPLETED && localPath.isNotBlank()
}
