package com.garvefen.kankan.core.danmaku

/**
 * 一次弹幕抓取的结果。
 */
sealed interface DanmakuLoadResult {
    /**
     * 成功，附弹幕列表与来源名。
     *
     * 结构性相等（`data class`）：两次内容相同的成功结果相等。
     */
    data class Ready(
        val items: List<DanmakuItem>,
        val sourceName: String,
    ) : DanmakuLoadResult

    /** 未找到官方（腾讯 / 爱奇艺 / 优酷）源。 */
    data class NoOfficialSource(
        val message: String = "该视频没有腾讯、爱奇艺、优酷等官方片源，暂无弹幕",
    ) : DanmakuLoadResult

    /** 加载失败。 */
    data class Error(
        val message: String,
        /** 是否可重试。 */
        val retryable: Boolean = true,
    ) : DanmakuLoadResult

    /** 没有弹幕数据。 */
    data object Empty : DanmakuLoadResult
}
