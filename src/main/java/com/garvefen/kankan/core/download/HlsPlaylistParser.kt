/*
 * Turns m3u8 text into data without any I/O: isMaster decides which parser applies, parseMaster
 * yields variants, and parseMedia yields one media playlist. parseMedia walks the lines once and
 * keeps two kinds of state. Pending duration and byte range apply only to the next URI line. Key
 * and map stick to every later segment until another tag replaces them. parseAttributes splits tag
 * attributes and resolve makes each URI absolute against baseUrl, and both parsers rely on these
 * helpers.
 */
package com.garvefen.kankan.core.download

import java.net.URI
import java.util.Locale

/**
 * 纯解析：m3u8 文本 → 变体 / 媒体列表。完全无 I/O，便于单测。
 *
 * 覆盖 VOD 与直播语义：适配滑动窗口直播（#EXT-X-MEDIA-SEQUENCE 起点 + 无 #EXT-X-ENDLIST）等。
 */
internal object HlsPlaylistParser {

    /**
     * Returns true if any line, after leading whitespace is trimmed, begins with the tag, so a
     * media playlist with no variant tags returns false.
     */
    fun isMaster(text: String): Boolean =
        text.lineSequence().any { it.trimStart().startsWith("#EXT-X-STREAM-INF") }

    /** 解析主列表：把 `#EXT-X-STREAM-INF` 与其下一 URI 行配对成 [HlsVariant]，按原顺序返回。 */
    fun parseMaster(text: String, baseUrl: String): List<HlsVariant> {
        val result = ArrayList<HlsVariant>()
        // Holds the attributes of the latest STREAM-INF until a URI line uses them; a second
        // STREAM-INF before a URI replaces the first, and other # tags leave it untouched.
        var pending: Map<String, String>? = null
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                pending = parseAttributes(line.substringAfter(':'))
            } else if (!line.startsWith("#")) {
                val p = pending
                if (p != null) {
                    result.add(
                        HlsVariant(
                            url = resolve(baseUrl, line),
                            bandwidth = p["BANDWIDTH"]?.toLongOrNull() ?: 0L,
                            resolution = p["RESOLUTION"],
                            audioGroup = p["AUDIO"]
                        )
                    )
                }
                // Cleared after every URI line, so each STREAM-INF pairs with exactly one URI and
                // a URI with no STREAM-INF before it is skipped.
                pending = null
            }
        }
        return result
    }

    /**
     * 解析媒体列表（VOD 或直播快照）。
     * - 段时长：`#EXTINF` 的秒数（小数），存为毫秒。
     * - `#EXT-X-BYTERANGE: [length][@offset]`：offset 省略时接上一段同 [uri] 的末尾偏移。
     * - `#EXT-X-MEDIA-SEQUENCE`：起始序列号，配合列表位置得到每段的 [HlsSegment.sequence]。
     * - `#EXT-X-ENDLIST`：点播结束标记；缺失则视为直播。
     */
    fun parseMedia(text: String, baseUrl: String): HlsMediaPlaylist {
        val segments = ArrayList<HlsSegment>()
        // Stays 0 when the tag is absent and is returned as 0, not as the data class default of 1.
        var targetDuration = 0
        var version = 3
        var mediaSequence = 0L
        var hasEnd = false

        // Both pending values apply only to the next URI line and are reset after that segment is
        // added.
        var pendingDuration: Long = 0L
        var pendingByteRange: HlsByteRange? = null
        // 当前生效的加密段（由最近一个 #EXT-X-KEY 提供，METHOD=NONE 则为 null）。
        var currentKey: HlsKey? = null
        // 当前生效的 fMP4 init 段（由最近一个 #EXT-X-MAP 提供），null 表示无 init（非 fMP4）。
        var currentMap: HlsInitSegment? = null
        // 同源 byte-range：记录每个源 URI 当前的游标偏移，供没写 @offset 的 BYTERANGE 续接。
        val byteOffsets = HashMap<String, Long>()

        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty()) continue

            when {
                line.startsWith("#EXT-X-VERSION:") ->
                    line.substringAfter(':').trim().toIntOrNull()?.let { version = it }

                // A fractional value is truncated, so "6.5" becomes 6.
                line.startsWith("#EXT-X-TARGETDURATION:") ->
                    line.substringAfter(':').trim().toDoubleOrNull()?.let { targetDuration = it.toInt() }

                // An unparseable value resets the start to 0. Each segment's sequence is this
                // value plus its list index, so with 100 the third segment gets 102.
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") ->
                    mediaSequence = line.substringAfter(':').trim().toLongOrNull() ?: 0L

                line == "#EXT-X-ENDLIST" ->
                    hasEnd = true

                // 加密段：METHOD=NONE 清除生效密钥；否则解析 METHOD/URI/IV。
                line.startsWith("#EXT-X-KEY:") -> {
                    val a = parseAttributes(line.substringAfter(':'))
                    // A missing METHOD counts as NONE and so clears the active key.
                    val method = when (a["METHOD"]?.uppercase(Locale.US)) {
                        "NONE" -> HlsKeyMethod.NONE
                        "AES-128" -> HlsKeyMethod.AES_128
                        null -> HlsKeyMethod.NONE
                        // SAMPLE-AES 与 SAMPLE-AES-CTR 同归子样本加密。
                        "SAMPLE-AES", "SAMPLE-AES-CTR" -> HlsKeyMethod.SAMPLE_AES
                        else -> HlsKeyMethod.OTHER
                    }
                    // The key stays on all following segments; a key with no URI gets an empty uri
                    // string.
                    currentKey = if (method == HlsKeyMethod.NONE) {
                        null
                    } else {
                        HlsKey(
                            method = method,
                            uri = a["URI"]?.let { resolve(baseUrl, it) }.orEmpty(),
                            ivHex = a["IV"]
                        )
                    }
                }

                // fMP4 init 段：URI 缺失或为空时忽略该标签。BYTERANGE 省略 @offset 视为从该源起点（offset=0）开始。
                line.startsWith("#EXT-X-MAP:") -> {
                    val a = parseAttributes(line.substringAfter(':'))
                    val mapUri = a["URI"]?.takeIf { it.isNotBlank() }
                    if (mapUri != null) {
                        val range = parseByteRange(a["BYTERANGE"])?.let {
                            // Unlike segment ranges, a map range with no offset starts at 0 and
                            // never reads or updates byteOffsets.
                            if (it.offset == null) it.copy(offset = 0L) else it
                        }
                        currentMap = HlsInitSegment(url = resolve(baseUrl, mapUri), byteRange = range)
                    }
                }

                line.startsWith("#EXT-X-BYTERANGE:") ->
                    pendingByteRange = parseByteRange(line.substringAfter(':'))

                line.startsWith("#EXTINF:") -> {
                    // "#EXTINF:9.009,title" gives 9.009 s, which becomes 9009 ms after truncation
                    // toward zero.
                    val durSec = line.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() ?: 0.0
                    pendingDuration = (durSec * 1000.0).toLong()
                }

                // 非标签行即段 URI（其余 # 标签忽略）。
                !line.startsWith("#") -> {
                    val segUri = resolve(baseUrl, line)
                    var range = pendingByteRange
                    // The cursor is keyed by the resolved URI. "BYTERANGE:1000@0" then
                    // "BYTERANGE:500" on the same URI gives the second segment offset 1000.
                    if (range != null && range.offset == null) {
                        val cursor = byteOffsets[segUri] ?: 0L
                        range = range.copy(offset = cursor)
                    }
                    if (range != null) {
                        // The end offset becomes the cursor for the next range on the same URI,
                        // 1500 in that example.
                        val end = (range.offset ?: 0L) + range.length
                        byteOffsets[segUri] = end
                    }
                    val idx = segments.size
                    // A missing or zero EXTINF falls back to the target duration, so target 6
                    // gives 6000 ms.
                    val dur = when {
                        pendingDuration > 0 -> pendingDuration
                        targetDuration > 0 -> targetDuration * 1000L
                        else -> 0L
                    }
                    segments.add(
                        HlsSegment(
                            url = segUri,
                            durationMs = dur,
                            sequence = mediaSequence + idx,
                            byteRange = range,
                            key = currentKey,
                            initSegment = currentMap
                        )
                    )
                    pendingDuration = 0L
                    pendingByteRange = null
                }
            }
        }

        // Bandwidth and resolution keep their defaults because a media playlist carries no variant
        // data.
        return HlsMediaPlaylist(
            segments = segments,
            targetDurationSec = targetDuration,
            hasEndList = hasEnd,
            version = version
        )
    }

    /**
     * 解析 HLS 属性列表：`KEY=value` / `KEY="quoted value"`，引号内可含逗号，键转为大写。
     * 例：`BANDWIDTH=800000,RESOLUTION=1920x1080,AUDIO="aud2"`。
     */
    fun parseAttributes(text: String): Map<String, String> {
        // Keeps insertion order; if a key repeats, the last value wins.
        val out = LinkedHashMap<String, String>()
        val s = text
        val n = s.length
        var i = 0
        while (i < n) {
            // 跳过前导分隔符/空白
            while (i < n && (s[i] == ',' || s[i].isWhitespace())) i++
            if (i >= n) break
            val keyStart = i
            val eq = s.indexOf('=', i)
            // Stops at the first chunk with no '=', so any trailing text is dropped.
            if (eq < 0) break
            val key = s.substring(keyStart, eq).trim().uppercase(Locale.US)
            i = eq + 1
            val value: String
            // A quoted value ends at the next quote and may contain commas; an unclosed quote runs
            // to the end of the text.
            if (i < n && s[i] == '"') {
                val end = s.indexOf('"', i + 1).let { if (it < 0) n else it }
                value = s.substring(i + 1, end)
                i = end + 1
            } else {
                // An unquoted value runs up to the next comma and is trimmed.
                val end = s.indexOf(',', i).let { if (it < 0) n else it }
                value = s.substring(i, end).trim()
                i = end
            }
            out[key] = value
        }
        return out
    }

    /** 解析相对 URI：绝对 URI/`data:` 直通；其余交给 [URI.resolve]（自动处理相对路径），失败时原样返回。 */
    fun resolve(baseUrl: String, uri: String): String {
        val u = uri.trim()
        if (u.isEmpty()) return u
        val lower = u.lowercase(Locale.US)
        // The scheme check ignores case, and absolute or data URIs are returned without change.
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("data:")) {
            return u
        }
        return runCatching { URI(baseUrl).resolve(u).toString() }.getOrDefault(u)
    }

    /** `length[@offset]` → [HlsByteRange]；解析失败或长度非正时返回 null。 */
    private fun parseByteRange(raw: String?): HlsByteRange? {
        // Accepts both quoted and bare forms.
        val v = raw?.trim()?.removeSurrounding("\"") ?: return null
        if (v.isEmpty()) return null
        val lenStr = v.substringBefore('@').trim()
        val len = lenStr.toLongOrNull() ?: return null
        if (len <= 0) return null
        // "1000@200" gives offset 200. With no '@', or a non-numeric offset, the offset is null,
        // which parseMedia treats as an omitted offset.
        val off = v.substringAfter('@', "").trim().toLongOrNull()
        return HlsByteRange(len, off)
    }
}
