/*
 * Answers config lookups from the server's config list, keeping each matched value in
 * SharedPreferences with its TTL and save time. A call to entry first serves a still-fresh cached
 * value, otherwise fetches, saves and returns the fresh value, and falls back to the stale cache
 * when fetching fails or finds nothing. findItem picks the matching item out of several possible
 * response shapes, and stringOf and longOf read the first usable value from a list of alternative
 * field names. danmuConfig layers DanmuConfigParser on top of this.
 */
package com.garvefen.kankan.core.source.hive

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 服务端云端配置（getConfigList）。
 *
 * 端点：`/api/v2/config/getConfigList.do?brief=true`，
 * data 为配置列表（keyName / keyValue / cacheTime 秒）。
 *
 * 设计：
 * - 本类只在**成功拉到**服务端值时返回；拉取失败/暂无数据时回落上次缓存值，
 *   都没有则返回 null（调用方回落内置默认）。
 * - 带 SharedPreferences 持久化的 TTL 缓存（默认 30 分钟，可由服务端 cacheTime 覆盖），
 *   缓存未过期直接用，避免每次都打一次配置接口。
 */
class HiveConfigApi(
    private val http: HiveHttp,
    private val json: Json,
    private val prefs: SharedPreferences,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    // Uses the application context so the preferences file outlives any Activity context that is
    // passed in.
    constructor(
        context: Context,
        http: HiveHttp,
        json: Json,
        clock: () -> Long = { System.currentTimeMillis() },
    ) : this(http, json, context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE), clock)

    /**
     * 服务端弹幕解析配置。null = 服务端无此数据（调用方回落内置）。
     * [force] 跳过 TTL 缓存，直接向服务端拉取。
     */
    suspend fun danmuConfig(force: Boolean = false): DanmuNetConfig? =
        entry(KEY_DANMU, force) { DanmuConfigParser.parse(it, json)?.cacheTimeSec }?.let {
            // keyValue is parsed twice, once as the TTL hint and once for the result, so a cached
            // value that no longer parses yields null even though an entry exists.
            DanmuConfigParser.parse(it.keyValue, json)
        }

    /**
     * 读取任意 configKey 的服务端配置（按 keyName/key_name/key/configKey/config_key/name/configName 匹配；
     * **不区分大小写**，再按 key 末段兜底匹配）。null = 无数据/失败（调用方回落内置默认）。
     * [ttlHint] 由调用方从返回的 keyValue 解析出动态 TTL；
     * 不给则用缓存条目/服务端 cacheTime/默认 30 分钟。**过期（或 [force]）时重新拉取刷新**。
     */
    suspend fun entry(
        key: String,
        force: Boolean = false,
        ttlHint: ((keyValue: String) -> Long?)? = null,
    ): Entry? {
        val cached = readCached(key)
        // force skips only this freshness check; a failed forced fetch still returns the cached
        // value below.
        if (!force && cached != null && isFresh(cached, ttlHint)) return cached
        val fetched = try {
            fetchEntry(key, ttlHint)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not logged and turned into a cache fallback
            // like an ordinary failure.
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "读取服务端配置失败（$key）：${t.message}")
            null
        }
        return when {
            // A successful fetch replaces the cached value and restarts its TTL.
            fetched != null -> fetched.also(::writeCached)
            cached != null -> cached
            else -> null
        }
    }

    /** 缓存是否仍在 TTL 内（用 hint 或缓存条目内的 ttl，默认 30 分钟）。 */
    private fun isFresh(entry: Entry, ttlHint: ((String) -> Long?)?): Boolean {
        // savedAt is 0 when the save-time field was never stored, so such an entry is always
        // treated as stale.
        if (entry.savedAt <= 0) return false
        // With no hint and cacheTimeSec 600, the TTL is 600 s, so an entry saved at 1,000,000 ms
        // is fresh at 1,500,000 ms because 500,000 < 600,000.
        val ttlSec = (ttlHint?.invoke(entry.keyValue)?.takeIf { it > 0 }
            ?: entry.cacheTimeSec.takeIf { it > 0 }
            ?: DEFAULT_TTL_SEC).toLong()
        return clock() - entry.savedAt < ttlSec * 1000L
    }

    private suspend fun fetchEntry(key: String, ttlHint: ((String) -> Long?)?): Entry? {
        val data = http.plainData(
            "/api/v2/config/getConfigList.do",
            mapOf("brief" to "true"),
        )
        val item = findItem(data, key) ?: return null
        val value = stringOf(item, "keyValue", "key_value", "value", "configValue", "config_value")
        // A blank keyValue counts as no data, so an existing cached value is kept rather than
        // overwritten.
        if (value.isEmpty()) return null
        // TTL 取值优先有序：调用方 hint → 服务端 cacheTime → 默认 30 分钟。
        val ttl = ttlHint?.invoke(value)?.takeIf { it > 0 }
            ?: longOf(item, "cacheTime", "cache_time", "expireTime", "expire_time")
                .takeIf { it > 0 } ?: DEFAULT_TTL_SEC.toLong()
        return Entry(key, value, ttl, clock())
    }

    /** 从 data 中找出 keyName == key 的那条配置（兼容 list/rows/records/configs 包裹结构）；先不区分大小写整体匹配，再按末段匹配。 */
    private fun findItem(data: JsonElement, key: String): JsonObject? {
        // A bare array is used directly, and an object is searched for a list wrapper.
        val items: List<JsonObject> = when (data) {
            is JsonArray -> data.filterIsInstance<JsonObject>()
            is JsonObject -> {
                val arr = data["list"] ?: data["rows"] ?: data["records"] ?: data["configs"]
                // An object with no list wrapper is treated as a single config item.
                if (arr is JsonArray) arr.filterIsInstance<JsonObject>() else listOf(data)
            }
            else -> emptyList()
        }
        if (items.isEmpty()) return null
        // On duplicate keys the first item wins. The fallback matches on the last dot segment, so
        // "app.config.danmu" also matches an item named "DANMU" or "x.danmu".
        return items.firstOrNull { itemKeyOf(it).equals(key, ignoreCase = true) }
            // 兜底：keyName 末段相同即命中（兜 key 前缀命名差异）
            ?: key.substringAfterLast('.').lowercase().let { tail ->
                items.firstOrNull { itemKeyOf(it).lowercase().substringAfterLast('.') == tail }
            }
    }

    private fun itemKeyOf(item: JsonObject): String =
        stringOf(item, "keyName", "key_name", "key", "configKey", "config_key", "name", "configName")

    // cacheTimeSec is in seconds and savedAt is in clock milliseconds.
    data class Entry(val key: String, val keyValue: String, val cacheTimeSec: Long, val savedAt: Long)

    // ---- 持久化缓存（按 configKey 分字段，互不干扰）----
    private fun prefKey(key: String, field: String) = "$key::$field"

    private fun readCached(key: String): Entry? {
        val value = prefs.getString(prefKey(key, VALUE), null)
        // A missing or blank stored value means nothing is cached for this key.
        if (value.isNullOrBlank()) return null
        return Entry(
            key = key,
            keyValue = value,
            cacheTimeSec = prefs.getLong(prefKey(key, TTL), 0L),
            savedAt = prefs.getLong(prefKey(key, SAVED_AT), 0L),
        )
    }

    private fun writeCached(entry: Entry) {
        // apply() writes asynchronously, but the in-memory preferences update at once, so an
        // immediate readCached sees the new entry.
        prefs.edit()
            .putString(prefKey(entry.key, VALUE), entry.keyValue)
            .putLong(prefKey(entry.key, TTL), entry.cacheTimeSec)
            .putLong(prefKey(entry.key, SAVED_AT), entry.savedAt)
            .apply()
    }

    // ---- 字段抽取 ----
    private fun stringOf(obj: JsonObject, vararg names: String): String {
        for (name in names) {
            // Objects and arrays are skipped. JsonNull is itself a JsonPrimitive, so it needs the
            // separate check.
            val p = obj[name] as? JsonPrimitive ?: continue
            if (p is JsonNull) continue
            val text = p.content.trim()
            if (text.isNotEmpty()) return text
        }
        return ""
    }

    private fun longOf(obj: JsonObject, vararg names: String): Long {
        for (name in names) {
            val p = obj[name] as? JsonPrimitive ?: continue
            if (p is JsonNull) continue
            // A value such as "12.5" does not parse, so the next name is tried, and 0 means no TTL
            // was found.
            p.content.trim().toLongOrNull()?.let { return it }
        }
        return 0L
    }

    companion object {
        private const val TAG = "HiveConfig"
        const val PREFS = "hive_config"
        private const val VALUE = "value"
        private const val TTL = "ttl"
        private const val SAVED_AT = "savedAt"
        /**
         * 1,800 seconds.
         */
        private const val DEFAULT_TTL_SEC = 30 * 60L

        /** 服务端弹幕配置的 configKey。 */
        const val KEY_DANMU = "app.config.danmu"
    }
}
