/*
 * Turns a raw configuration value into a DanmuNetConfig, or returns null when it yields nothing
 * usable. parse trims the text and decodes it as JSON. If the top level is a JSON string, it
 * decodes that string once more. It then reads fields from the nested "danmu" object if there is
 * one, and otherwise from the top-level object. Each private helper checks its alias keys in
 * order, so an earlier alias wins over a later one.
 */
package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 解析“元数据服务(key)”的 value 字段 → [DanmuNetConfig]。
 *
 * value 是一段 **JSON 字符串**(也可能是字符串化后的 JSON)。本解析器返回 **null = 该源无弹幕**:
 * value 空 / 不可解析 / 无 url。
 *
 * 兼容的形状(均可识别)：
 *  - 含 `danmu` 子对象: `{"danmu":{"url":"..","playGroup":"环球","enabled":1,"timeIndex":"0"}}`
 *  - 扁平:             `{"url":"..","playGroup":["环球"],"enabled":"1"}`
 *  - 键名别名:url/danmuUrl/danmu_url/baseUrl/base_url/api; playGroup/play_group/playGroups/play_groups/groups;
 *            timeIndex/time_index; enabled/enable/status; timeout/timeoutSec/timeout_sec/timeOut。
 */
object DanmuConfigParser {

    /**
     * Lenient mode lets loosely formatted JSON through, such as unquoted keys or values.
     */
    private val DEFAULT_JSON = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * @param raw    key 返回的 value 字段(JSON 字符串)。
     * @param json   可注入;默认宽松实例。
     * @return 可用配置;不可用返回 null。
     */
    fun parse(raw: String?, json: Json = DEFAULT_JSON): DanmuNetConfig? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null

        // A syntax error is caught here and becomes null instead of an exception.
        val root: JsonElement = runCatching { json.parseToJsonElement(text) }.getOrNull()
            ?: return null
        // value 可能是字符串套字符串:再解一层。
        val mainObj: JsonObject = when (root) {
            is JsonObject -> root
            is JsonPrimitive -> {
                // Handles a value like "{\"url\":\"x\"}". Only one extra layer is unwrapped, and a
                // result that is empty or is not an object gives null.
                val inner = root.contentOrNull?.trim().orEmpty()
                if (inner.isEmpty()) return null
                runCatching { json.parseToJsonElement(inner) }.getOrNull() as? JsonObject
                    ?: return null
            }
            else -> return null
        }

        // 弹幕块:有 "danmu" 子对象则取之;否则扁平(直接 mainObj 就是块)。
        val block: JsonObject = (mainObj["danmu"] as? JsonObject) ?: mainObj

        // If no alias holds a URL, the whole result is null, even when other fields are present.
        val url = stringOf(block, "url", "danmuUrl", "danmu_url", "baseUrl", "base_url", "api")
        if (url.isEmpty()) return null

        // Non-positive timeouts fall back to the default, so "timeout":"-5" becomes 10. A
        // non-positive cache time becomes 0.
        return DanmuNetConfig(
            url = url,
            playGroup = stringSetOf(block,
                "playGroup", "play_group", "playGroups", "play_groups", "groups"),
            enabled = booleanOf(block, "enabled", "enable", "status") ?: true,
            timeIndex = indexesOf(block, 0, "timeIndex", "time_index"),
            colorIndex = indexesOf(block, DanmuNetConfig.DEFAULT_COLOR_INDEX, "colorIndex", "color_index"),
            contentIndex = indexesOf(block, DanmuNetConfig.DEFAULT_CONTENT_INDEX, "contentIndex", "content_index"),
            timeoutSec = longOf(block, "timeout", "timeoutSec", "timeout_sec", "timeOut")
                ?.takeIf { it > 0 } ?: DanmuNetConfig.DEFAULT_TIMEOUT_SEC,
            cacheTimeSec = longOf(block, "cacheTime", "cache_time", "expireTime", "expire_time")
                ?.takeIf { it > 0 } ?: 0L,
        )
    }

    // ── 宽松取值助手 ────────────────────────────────────────────────────────────

    private fun stringOf(obj: JsonObject, vararg keys: String): String {
        // Blank values fall through to the next alias. Numbers and booleans come back as their
        // text.
        for (k in keys) {
            val p = obj[k] as? JsonPrimitive ?: continue
            if (p is JsonNull) continue
            val s = p.contentOrNull?.trim()
            if (!s.isNullOrEmpty()) return s
        }
        return ""
    }

    /** 索引可能是 "0" / 0 / "0.0" —— 取整数部分,越界回退默认。 */
    private fun indexesOf(obj: JsonObject, default: Int, vararg keys: String): Int {
        // "3.7" gives 3. Values like 40 (above MAX_INDEX) or -1 return the default rather than
        // trying a later alias.
        val v = longOf(obj, *keys) ?: return default
        if (v < 0 || v > DanmuNetConfig.MAX_INDEX) return default
        return v.toInt()
    }

    private fun longOf(obj: JsonObject, vararg keys: String): Long? {
        for (k in keys) {
            val p = obj[k] as? JsonPrimitive ?: continue
            if (p is JsonNull) continue
            val text = p.contentOrNull?.trim().orEmpty()
            // Trying an integer first keeps large whole numbers exact. Decimals are truncated
            // toward zero, so "2.9" gives 2. Text that is not a number moves on to the next key.
            text.toLongOrNull()?.let { return it }
            text.toDoubleOrNull()?.let { return it.toLong() }
        }
        return null
    }

    /** playGroup 可能是字符串 / 字符串数组 / 逗号分隔,统一归一成小写集合。 */
    private fun stringSetOf(obj: JsonObject, vararg keys: String): Set<String> {
        // "A, b" or ["A","b"] both give {"a","b"}. Array items are not split on commas, and
        // non-primitive items are dropped.
        for (k in keys) {
            val el = obj[k] ?: continue
            val items = when (el) {
                is JsonArray -> el.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.contentOrNull }
                is JsonPrimitive -> if (el is JsonNull) emptyList() else el.content.split(',')
                else -> emptyList()
            }
            // Stripping quotes removes leftovers from double-encoded strings. An empty set moves
            // on to the next alias.
            val out = items.map { it.trim().trim('"').lowercase() }.filter { it.isNotEmpty() }.toSet()
            if (out.isNotEmpty()) return out
        }
        return emptySet()
    }

    private fun booleanOf(obj: JsonObject, vararg keys: String): Boolean? {
        for (k in keys) {
            val p = obj[k] as? JsonPrimitive ?: continue
            if (p is JsonNull) continue
            // The first non-null key decides the result. An unrecognised value such as "2" returns
            // null without checking later aliases, so parse then treats the source as enabled.
            return when (p.contentOrNull?.trim()?.lowercase()) {
                "1", "true", "yes", "on" -> true
                "0", "false", "no", "off" -> false
                else -> null
            }
        }
        return null
    }
}
