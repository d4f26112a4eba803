package com.garvefen.kankan.core.player

/**
 * 平台无关的「播放一条媒体」的完整描述。
 *
 * 播放器只管吃 url + headers；「取什么 url」用 [format] 显式标注。
 */
data class MediaSpec(
    /** 可直接交给播放器的 url（MP4 快链、.m3u8、file:// 等）。 */
    val url: String,
    /** 拉流所需请求头（Referer、Cookie、User-Agent 等）。 */
    val headers: Map<String, String> = emptyMap(),
    /** 解码/兜底策略提示。 */
    val format: String = "unknown",
    val title: String = "",
    val mediaId: String = "",
    /** 起播位置（ms）。 */
    val startPositionMs: Long = 0L,
    /** 本地任务「边缓边看」标志：文件仍在增长、全长未定时为 true。 */
    val growingFile: Boolean = false,
    /** 本地任务 id，growingFile 模式下使用；否则留空。 */
    val localTaskId: String = "",
)
