/*
 * Converts a video reference (vod id, source key, episode index) to a single key string and back.
 * encode builds the prefixed form with each text part percent-encoded as UTF-8 bytes. of pairs
 * that key with the trimmed fields. parse sends prefixed keys to splitting and decoding, rejects
 * other keys containing "://", and reads the rest as plain slash-separated legacy keys. Invalid
 * input gives an empty string from encode and null from parse and of.
 */
package com.garvefen.kankan.core.watchtogether

import java.io.ByteArrayOutputStream

/**
 * 看房间视频标识：由 `vodId`、`sourceKey`、`episodeIndex` 三部分组成。
 *
 * ## 编码格式
 * `${enc(vodId)}/${enc(sourceKey)}/${episodeIndex}` —— 仅允许 URL 安全字符（字母数字 `-_.~`），
 * 非安全字符统一按 **UTF-8 字节** 做 `%XX` 保守编码。`vodId`/`sourceKey`
 * 内的空格、`/`、`#`、`?`、中文等都会被编码。
 */
object WatchTogetherVideoKey {

    const val SCHEME: String = "xjk"
    const val HOST: String = "wt"
    /** 新格式前缀 `xjk://wt/`，固定 9 个字符（解析时按此长度截取）。 */
    const val PREFIX: String = "$SCHEME://$HOST/"

    private const val HEX = "0123456789ABCDEF"

    /** 编码为协议中稳定的 `id/源码/集` 格式。 */
    fun encode(vodId: String, sourceKey: String, episodeIndex: Int): String {
        val id = percentEncode(vodId.trim())
        val source = percentEncode(sourceKey.trim())
        // The checks run after trimming and encoding, so a part made only of whitespace fails
        // here. The empty string is the failure value that of tests for.
        if (id.isEmpty() || source.isEmpty() || episodeIndex < 0) return ""
        return PREFIX + id + "/" + source + "/" + episodeIndex
    }

    /** 从校验通过的 `id/源码/集` 内部键提取结构化片源引用。 */
    fun parse(rawKey: String?): WatchTogetherVideo? {
        val key = rawKey?.trim().orEmpty()
        if (key.isEmpty()) return null

        return when {
            key.startsWith(PREFIX, ignoreCase = true) ->
                parseNewFormat(key)
            // 非新格式含 "://" 即不是合法 ID。
            key.contains("://") -> null
            // 其余按旧格式解析。
            else -> parseLegacy(key)
        }
    }

    /** 构造并返回带结构化字段与对外 [WatchTogetherVideo] 的已校验片源引用；非法则 null。 */
    fun of(vodId: String, sourceKey: String, episodeIndex: Int): WatchTogetherVideo? {
        val key = encode(vodId, sourceKey, episodeIndex)
        if (key.isEmpty()) return null
        // Unlike parse, rawKey here is always the canonical encoded form, while the fields hold
        // the trimmed, unencoded text.
        return WatchTogetherVideo(
            vodId = vodId.trim(),
            sourceKey = sourceKey.trim(),
            episodeIndex = episodeIndex,
            rawKey = key,
        )
    }

    private fun parseNewFormat(raw: String): WatchTogetherVideo? {
        // 9 is the length of PREFIX and must change with it.
        val body = raw.substring(9)
        // Encoded parts never contain a literal '/', so a decoded vodId can still hold '/'.
        val parts = body.split('/')
        if (parts.size != 3) return null
        val vodId = percentDecode(parts[0]) ?: return null
        val sourceKey = percentDecode(parts[1]) ?: return null
        val episodeIndex = parts[2].toIntOrNull() ?: return null
        // A part such as %20 decodes to a space, which is blank and is rejected here.
        if (vodId.isBlank() || sourceKey.isBlank() || episodeIndex < 0) return null
        return WatchTogetherVideo(vodId, sourceKey, episodeIndex, rawKey = raw)
    }

    private fun parseLegacy(raw: String): WatchTogetherVideo? {
        // Legacy parts are not decoded, so any extra '/' gives the wrong part count.
        val parts = raw.split('/')
        if (parts.size != 3) return null
        val vodId = parts[0].trim()
        val sourceKey = parts[1].trim()
        val episodeIndex = parts[2].trim().toIntOrNull() ?: return null
        if (vodId.isEmpty() || sourceKey.isEmpty() || episodeIndex < 0) return null
        return WatchTogetherVideo(vodId, sourceKey, episodeIndex, rawKey = raw)
    }

    /**
     * 将 [raw] 的每个字符按 **UTF-8 字节** 做保守百分号编码，仅允许字母、数字、`-`、`_`、`.`、`~`
     * 字面保留，其余全部以 `%XX`（大写十六进制）编码。
     *
     * 按 UTF-8 字节而非 UTF-16 码元编码，非 BMP 字符（emoji 等）得到 UTF-8 四字节序列。
     * 编码结果中不含字面 `/`。
     */
    private fun percentEncode(raw: String): String {
        if (raw.isEmpty()) return raw
        val bytes = raw.toByteArray(Charsets.UTF_8)
        val sb = StringBuilder(bytes.size)
        for (b in bytes) {
            // The mask gives 0..255. Bytes of non-ASCII characters become chars of 0x80 or above
            // and are always encoded.
            val ub = b.toInt() and 0xff
            val c = ub.toChar()
            val unreserved = c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' ||
                c == '-' || c == '_' || c == '.' || c == '~'
            if (unreserved) {
                sb.append(c)
            } else {
                sb.append('%')
                // A space is byte 0x20: 0x20 ushr 4 = 2 and 0x20 and 0x0F = 0, giving %20.
                sb.append(HEX[ub ushr 4])
                sb.append(HEX[ub and 0x0F])
            }
        }
        return sb.toString()
    }

    /**
     * 解码 [percentEncode] 产生的保守编码。
     *
     * 关键点：
     * 1. **不做 `+` → 空格转换**（与 `java.net.URLDecoder` 的 form 语义不同）。
     * 2. **按 UTF-8 字节累积**：把解码出的字节一次性按 UTF-8 解码，确保多字节序列（如 `%F0 %9F %98 %80`）
     *    正确还原为代理对，而非逐字节变成乱码。格式非法（截断或非 hex）返回 null。
     */
    private fun percentDecode(raw: String): String? {
        // 快速路径：无 '%' 即无需解码。
        if (raw.indexOf('%') < 0) return raw

        // 用独立 byte buffer 累积字节，最后整体 UTF-8 解码；解码失败 → null。
        val bytes = ByteArrayOutputStream(raw.length)
        var i = 0
        while (i < raw.length) {
            val ch = raw[i]
            when {
                ch == '%' -> {
                    // A '%' needs two chars after it. In "ab%2" (length 4), '%' is at index 2 and
                    // 2+2 >= 4, so the input is rejected.
                    if (i + 2 >= raw.length) return null // 截断
                    val hi = hexValue(raw[i + 1])
                    val lo = hexValue(raw[i + 2])
                    if (hi < 0 || lo < 0) return null    // 非法 hex
                    bytes.write((hi shl 4) or lo)
                    i += 3
                }
                else -> {
                    // 非编码字符（含 unreserved 与 emoji 等）按 UTF-8 原样追加，由最终整体解码还原。
                    val cp = Character.codePointAt(raw, i)
                    val chars = Character.toChars(cp)
                    bytes.write(String(chars).toByteArray(Charsets.UTF_8))
                    i += Character.charCount(cp)
                }
            }
        }
        // Decoding all bytes at once lets %XX escapes and literal characters combine into
        // multi-byte characters.
        return try {
            bytes.toString("UTF-8")
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * The result -1 marks a non-hex char, which percentDecode treats as invalid.
     */
    private fun hexValue(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> -1
    }
}
