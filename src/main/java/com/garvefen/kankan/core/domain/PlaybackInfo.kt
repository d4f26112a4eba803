package com.garvefen.kankan.core.domain

/** 已解析的播放信息。 */
data class PlaybackInfo(
    val url: String = "",
    val headers: Map<String, String> = emptyMap(),
    /** 播放格式，未知时为 "unknown"。 */
    val format: String = "unknown",
    /** 需内嵌 WebView 获取播放地址。 */
    val needWebView: Boolean = false,
    val message: String = "",
    /** 实际播放所用线路名。 */
    val sourceName: String = "",
    /** 实际播放集名。 */
    val episodeName: String = "",
)
