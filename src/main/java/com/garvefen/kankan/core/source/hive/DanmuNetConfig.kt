package com.garvefen.kankan.core.source.hive

/**
 * 从“元数据服务(key) → 配置中心(value)”解析出的 **网络弹幕配置**(数据,非 SPI)。
 *
 * 字段来源:
 *   - value.danmu.url / baseUrl / api        → [url]
 *   - value.danmu.playGroup                  → [playGroup]
 *   - value.danmu.timeIndex                  → [timeIndex]
 *   - value.danmu.enabled / enable           → [enabled]
 *
 * enabled=false / url 为空 ⇒ [usable]=false。
 */
data class DanmuNetConfig(
    /** 弹幕接口地址(文件 URL)。 */
    val url: String = "",
    /** 当前源适用的分组标识(小写)。 */
    val playGroup: Set<String> = emptySet(),
    /** 该源弹幕是否启用。 */
    val enabled: Boolean = true,
    /** 弹幕接口响应里 时间 字段的下标(默认 0)。 */
    val timeIndex: Int = DEFAULT_TIME_INDEX,
    /** 弹幕接口响应里 颜色 字段的下标(默认 2)。 */
    val colorIndex: Int = DEFAULT_COLOR_INDEX,
    /** 弹幕接口响应里 内容 字段的下标(默认 4)。 */
    val contentIndex: Int = DEFAULT_CONTENT_INDEX,
    /** 加载超时(秒);解析失败 / 缺省给默认。 */
    val timeoutSec: Long = DEFAULT_TIMEOUT_SEC,
    /** 接口缓存失效时间(秒,0=不强制)。 */
    val cacheTimeSec: Long = 0L,
) {
    /** 可用 = 启用且 url 非空。 */
    val usable: Boolean get() = enabled && url.isNotBlank()

    companion object {
        // These defaults are used when an index is missing or out of range.
        const val DEFAULT_TIME_INDEX: Int = 0
        const val DEFAULT_COLOR_INDEX: Int = 2
        const val DEFAULT_CONTENT_INDEX: Int = 4
        /** 默认加载超时 10 秒。 */
        const val DEFAULT_TIMEOUT_SEC: Long = 10L
        const val MIN_TIMEOUT_SEC: Long = 3L
        const val MAX_TIMEOUT_SEC: Long = 30L
        // This is the inclusive upper bound the parser accepts for time, color and content
        // indexes. Larger values fall back to the defaults above.
        const val MAX_INDEX: Int = 32
    }
}
