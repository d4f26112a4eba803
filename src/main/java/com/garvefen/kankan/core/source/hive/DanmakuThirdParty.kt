/*
 * Turns third-party danmaku responses into scrolling DanmakuItem lists and builds the requests
 * that fetch them. buildVideoPathList gathers up to four episode URLs from the play group,
 * buildRequestUrl wraps each one into a GET URL, and sourceNameOf labels a path by its host. parse
 * reads the response body and sends each row to the array or object reader. Both readers share
 * secondsToMs, the lenient asDouble/asText helpers and parseColorArgb. The object keeps no mutable
 * state, and every limit is a constant.
 */
package com.garvefen.kankan.core.source.hive

import com.garvefen.kankan.core.danmaku.DanmakuItem
import com.garvefen.kankan.core.danmaku.DanmakuMode
import com.garvefen.kankan.core.domain.PlaySource
import java.net.URI
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.roundToLong

/**
 * 第三方弹幕响应解析。纯逻辑。
 *
 * 响应根对象的 danmuku（或 danmu）为行数组；数组行由 [DanmuNetConfig] 给出时间、内容、颜色的下标，
 * 对象行取 time/rawTime、text/content、color。仅消费「某时刻文本 + 颜色」，其余字段忽略。
 *
 * 颜色支持 #RRGGBB、#AARRGGBB、#RGB，解析失败回退白色。
 */
object DanmakuThirdParty {

    /** 无法解析颜色时的默认颜色（白）。 */
    private const val WHITE_ARGB = 0xFFFFFFFF.toInt()

    /** 条数上限。 */
    const val MAX_ITEMS: Int = 100_000

    /**
     * Lenient mode lets parseToJsonElement accept loosely formatted JSON instead of failing.
     */
    private val DEFAULT_JSON = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * 解析原始 JSON（根对象的 danmuku / danmu 数组）。
     * 返回按时间升序、按 (timeMs, text) 去重的滚动行。
     */
    fun parse(
        raw: String,
        config: DanmuNetConfig = DanmuNetConfig(),
        json: Json = DEFAULT_JSON,
    ): List<DanmakuItem> {
        if (raw.isBlank()) return emptyList()
        // A syntax error or a root that is not an object yields an empty list, never an exception.
        val root = runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonObject
            ?: return emptyList()
        // When danmuku exists but is not an array, danmu is not consulted and the result is empty.
        val data = root["danmuku"] ?: root["danmu"]
        val rows = data as? JsonArray ?: return emptyList()
        if (rows.isEmpty()) return emptyList()
        // Capacity is capped so a huge array does not pre-allocate beyond the item limit.
        val out = ArrayList<DanmakuItem>(rows.size.coerceAtMost(MAX_ITEMS))
        for (element in rows) {
            val item = parseRow(element, config) ?: continue
            out.add(item)
            // Only accepted rows count toward the cap; rejected rows do not use it up.
            if (out.size >= MAX_ITEMS) break
        }
        if (out.isEmpty()) return emptyList()
        // 按 (timeMs, text) 去重，避免滚动流重复显示同一条。
        return out.sortedBy { it.timeMs }
            .let { sorted ->
                val seen = HashSet<Pair<Long, String>>()
                // sortedBy is stable, so the first row of equal (timeMs, text) pairs survives;
                // rows (1.0,"a"), (1.0,"a"), (0.5,"b") give b@500 then a@1000.
                sorted.filter { seen.add(it.timeMs to it.text) }
            }
    }

    /** 由 path 的 host 推断展示用来源名（优酷/腾讯/爱奇艺 …）。 */
    fun sourceNameOf(path: String): String {
        // An unparsable URI or one without a host becomes "", which falls through to the default
        // name.
        val host = runCatching { URI(path.trim()).host }.getOrNull()?.lowercase() ?: ""
        return when {
            // "v.qq.com" matches because of the ".qq.com" suffix, while "notqq.com" does not.
            hostMatches(host, "qq.com") -> "腾讯视频"
            hostMatches(host, "iqiyi.com") || hostMatches(host, "iq.com") -> "爱奇艺"
            hostMatches(host, "youku.com") -> "优酷"
            hostMatches(host, "mgtv.com") -> "芒果TV"
            hostMatches(host, "bilibili.com") || hostMatches(host, "b23.tv") -> "哔哩哔哩"
            host.isEmpty() -> DEFAULT_SOURCE_NAME
            else -> DEFAULT_SOURCE_NAME
        }
    }

    /**
     * 组装请求 path 列表：以当前选中线路当前集 url 为首个，
     * 再按 playGroup 其它线路同集 url 补位，最多 [MAX_PATH_COUNT]。空 url 过滤。
     * 集先按 index 匹配，找不到再按非空集名匹配。
     */
    fun buildVideoPathList(
        sources: List<PlaySource>,
        currentSourceKey: String,
        episodeIndex: Int,
        episodeName: String,
        playGroup: Set<String>,
    ): List<String> {
        if (sources.isEmpty() || playGroup.isEmpty()) return emptyList()
        // Group keys are trimmed and lowercased, and blank entries are dropped before matching.
        val group = playGroup.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
        if (group.isEmpty()) return emptyList()
        val out = LinkedHashSet<String>()
        val currentKey = currentSourceKey.trim().lowercase()
        // The current line's URL goes in first; the loop below re-adds it harmlessly because the
        // LinkedHashSet ignores duplicates and keeps insertion order.
        if (currentKey.isNotEmpty() && group.contains(currentKey)) {
            val currentSource = sources.firstOrNull { it.key.equals(currentSourceKey.trim(), ignoreCase = true) }
            val episodeByIndex = currentSource?.episodes?.firstOrNull { it.index == episodeIndex }
            val episodeByName = episodeByIndex
                ?: currentSource?.episodes?.firstOrNull { episodeName.isNotBlank() && it.name == episodeName }
            episodeByName?.url?.takeIf { it.isNotBlank() }?.let { out.add(it) }
        }
        for (source in sources) {
            // The limit is checked before each source, so at most MAX_PATH_COUNT distinct URLs are
            // collected.
            if (out.size >= MAX_PATH_COUNT) break
            if (!group.contains(source.key.trim().lowercase())) continue
            // Matching uses index first, then name; a blank episodeName disables the name
            // fallback.
            val episode = source.episodes.firstOrNull { it.index == episodeIndex }
                ?: source.episodes.firstOrNull { episodeName.isNotBlank() && it.name == episodeName }
            episode?.url?.takeIf { it.isNotBlank() }?.let { out.add(it) }
        }
        return out.take(MAX_PATH_COUNT)
    }

    /** 拼装 GET url：去除 base 两侧空白后，URL 编码 path 并以 `url=` 拼到 base 后（base 以 `=` 结尾时直接拼接）。 */
    fun buildRequestUrl(base: String, path: String): String {
        val b = base.trim()
        if (b.isEmpty() || path.isBlank()) return ""
        // URLEncoder form-encodes spaces as "+", so they are rewritten to %20; for example "a b"
        // becomes "a%20b".
        val encoded = URLEncoder.encode(path, "UTF-8").replace("+", "%20")
        // With "…/api?url=" the path is appended directly, with "…/api" it becomes "?url=…", and
        // with "…/api?k=1" it becomes "&url=…".
        return when {
            b.endsWith("=") -> "$b$encoded"
            b.endsWith("?") || b.endsWith("&") -> "${b}url=$encoded"
            b.contains('?') -> "$b&url=$encoded"
            else -> "$b?url=$encoded"
        }
    }

    /**
     * 解析颜色。
     * @param raw "#RRGGBB" / "#AARRGGBB" / "#RGB"，无 # 也接受；失败返回白色。ARGB 返回。
     */
    fun parseColorArgb(raw: String): Int {
        val text = raw.trim().removePrefix("#")
        if (text.isEmpty()) return WHITE_ARGB
        // Non-hex characters throw, and the exception is caught here and turned into white.
        return runCatching {
            when (text.length) {
                8 -> {
                    // "80FF0000" parses to 0x80FF0000, and toInt keeps that bit pattern as a
                    // negative Int.
                    val v = text.toLong(16)
                    v.toInt()
                }
                6 -> {
                    // Six digits get full alpha added, so "FF0000" becomes 0xFFFF0000.
                    val v = text.toLong(16)
                    (v or 0xFF000000L).toInt()
                }
                3 -> {
                    // Multiplying by 17 repeats each nibble, so "F80" gives r=255, g=136, b=0.
                    val r = text[0].digitToInt(16) * 17
                    val g = text[1].digitToInt(16) * 17
                    val b = text[2].digitToInt(16) * 17
                    (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                }
                else -> WHITE_ARGB
            }
        }.getOrDefault(WHITE_ARGB)
    }

    // ---- 内部 ----

    private fun parseRow(row: JsonElement, config: DanmuNetConfig): DanmakuItem? {
        return when (row) {
            is JsonArray -> parseArrayRow(row, config)
            is JsonObject -> parseObjectRow(row)
            else -> null
        }
    }

    /** 行格式：[时间秒, ... , 内容, ... , 颜色, ...]，用 config 下标定位时间、内容、颜色。 */
    private fun parseArrayRow(row: JsonArray, config: DanmuNetConfig): DanmakuItem? {
        // A missing index, an out-of-range index or a non-numeric time drops the row.
        val seconds = row.getOrNull(config.timeIndex)?.asDouble() ?: return null
        val text = row.getOrNull(config.contentIndex)?.asText()?.trim().orEmpty()
        if (text.isEmpty()) return null
        val timeMs = secondsToMs(seconds) ?: return null
        // A missing color column becomes "", which parseColorArgb maps to white.
        val colorRaw = row.getOrNull(config.colorIndex)?.asText().orEmpty()
        // Text longer than MAX_TEXT_LENGTH is cut to its first 120 characters.
        return DanmakuItem(
            timeMs = timeMs,
            text = text.take(MAX_TEXT_LENGTH),
            colorArgb = parseColorArgb(colorRaw),
            mode = DanmakuMode.SCROLL,
            sizeSp = DEFAULT_SIZE_SP,
        )
    }

    /** 行格式（对象）：{time,rawTime,text,color…}，优先 time→rawTime、text→content、color→""。 */
    private fun parseObjectRow(row: JsonObject): DanmakuItem? {
        // If time exists but is not numeric, rawTime is not tried.
        val timeRaw = (row["time"] ?: row["rawTime"])?.asDouble() ?: return null
        val text = (row["text"] ?: row["content"])?.asText()?.trim().orEmpty()
        if (text.isEmpty()) return null
        val timeMs = secondsToMs(timeRaw) ?: return null
        val colorRaw = row["color"]?.asText().orEmpty()
        return DanmakuItem(
            timeMs = timeMs,
            text = text.take(MAX_TEXT_LENGTH),
            colorArgb = parseColorArgb(colorRaw),
            mode = DanmakuMode.SCROLL,
            sizeSp = DEFAULT_SIZE_SP,
        )
    }

    /** 秒转毫秒；NaN/无穷/负秒/超 12h 丢弃。 */
    private fun secondsToMs(seconds: Double): Long? {
        if (!seconds.isFinite() || seconds < 0) return null
        // roundToLong turns 2.5 s into 2500 ms; anything above 43,200 s (12 h) is dropped.
        val ms = (seconds * 1000.0).roundToLong()
        return ms.takeIf { it in 0..MAX_TIME_MS }
    }

    /** 宽松取数值（兼容数字/数字串）。 */
    private fun JsonElement.asDouble(): Double? {
        val p = this as? JsonPrimitive ?: return null
        if (p is JsonNull) return null
        return p.content.trim().toDoubleOrNull()
    }

    /** 取文本（兼容数字列）；null 返回 null。 */
    private fun JsonElement.asText(): String? {
        val p = this as? JsonPrimitive ?: return null
        if (p is JsonNull) return null
        // A JSON string yields its unquoted text, and a number yields its literal, so numeric
        // content columns still produce text.
        return p.content
    }

    /** host 相等，或为 domain 的子域。 */
    private fun hostMatches(host: String, domain: String): Boolean =
        host == domain || host.endsWith(".$domain")

    /**
     * Returned when the host matches no known domain.
     */
    const val DEFAULT_SOURCE_NAME = "第三方弹幕"
    const val MAX_PATH_COUNT = 4
    const val MAX_TEXT_LENGTH = 120
    /**
     * Twelve hours in milliseconds, which is 43,200,000.
     */
    private const val MAX_TIME_MS = 12L * 3_600_000L
    private const val DEFAULT_SIZE_SP = 16f
}
