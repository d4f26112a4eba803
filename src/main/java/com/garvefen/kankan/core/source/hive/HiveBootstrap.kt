/*
 * Resolves and caches the base URL for the hive source, then probes which remote features respond
 * at that base. The base comes from memory, then shared preferences within a two-hour window,
 * otherwise a fixed fallback; only a forced resolve or refreshBase queries the remote config URLs.
 * probe() builds a HiveCapabilities snapshot from a series of HiveHttp calls and keeps it for ten
 * minutes. Both caches live in unsynchronised fields, and reset() clears them along with the
 * stored base.
 */
package com.garvefen.kankan.core.source.hive

import android.content.Context
import android.util.Log
import com.garvefen.kankan.core.network.EndpointSettings
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class HiveBootstrap(
  context: Context,
  private val json: Json,
) {
  private val appContext = context.applicationContext
  private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
  private val mutex = Mutex()

  private var cachedBase: String? = null
  private var cachedCapabilities: HiveCapabilities? = null

  /**
   * Must be assigned before probe, refreshBase or a forced ensureBase; otherwise the lateinit read
   * throws. A non-forced ensureBase never touches it.
   */
  lateinit var http: HiveHttp
    internal set

  suspend fun ensureBase(force: Boolean = false): String {
    // This fast path skips the lock; the same check is repeated inside the lock, so waiters reuse
    // a value another caller just resolved.
    if (!force) cachedBase?.let { return it }
    return mutex.withLock {
      if (!force) cachedBase?.let { return@withLock it }

      val persisted = prefs.getString(KEY_BASE, null)
      val persistedAt = prefs.getLong(KEY_BASE_AT, 0L)
      // Example: a base saved three hours ago exceeds the 7,200,000 ms TTL, so it is not fresh and
      // the fallback is used instead.
      val fresh = persisted != null && persistedAt > 0L &&
        System.currentTimeMillis() - persistedAt < BASE_TTL_MS

      val resolved = when {
        // A forced resolve prefers a newly discovered domain, then any non-blank stored value
        // regardless of age, then the fallback.
        force -> discoverBase() ?: persisted?.takeIf { it.isNotBlank() } ?: FALLBACK_BASE
        fresh && !persisted.isNullOrBlank() -> persisted
        else -> FALLBACK_BASE
      }

      cachedBase = resolved
      // Only a changed value is written, so an unchanged fresh value keeps its original timestamp
      // and still expires two hours after it was first stored.
      if (resolved != persisted) {
        prefs.edit()
          .putString(KEY_BASE, resolved)
          .putLong(KEY_BASE_AT, System.currentTimeMillis())
          .apply()
      }
      resolved
    }
  }

  suspend fun refreshBase(): Boolean {
    val discovered = discoverBase() ?: return false
    // Returns true only when discovery succeeds and yields a domain different from the in-memory
    // one.
    if (discovered == cachedBase) return false
    cachedBase = discovered
    prefs.edit()
      .putString(KEY_BASE, discovered)
      .putLong(KEY_BASE_AT, System.currentTimeMillis())
      .apply()
    return true
  }

  /**
   * Tries each config URL in order and skips fetch or parse failures. The first entry with
   * enabled=true and an http(s) domain wins, returned without a trailing slash.
   */
  private suspend fun discoverBase(): String? {
    val ossBase = EndpointSettings(appContext).get(HiveConfig.KEY_OSS_BASE, "").trimEnd('/')
    for (url in HiveConfig.OSS_URLS) {
      val text = runCatching { http.rawGet(ossBase + url) }.getOrNull() ?: continue
      val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: continue
      val enabled = obj["enabled"]?.jsonPrimitive?.booleanOrNull ?: false
      if (!enabled) continue
      val domain = obj["domain"]?.jsonPrimitive?.content?.trim().orEmpty()
      if (!domain.startsWith("http://") && !domain.startsWith("https://")) continue
      return domain.trimEnd('/')
    }
    return null
  }

  suspend fun probe(force: Boolean = false): HiveCapabilities {
    if (!force) {
      val cached = cachedCapabilities
      // With force, this cache is bypassed and the base is also rediscovered.
      if (cached != null && System.currentTimeMillis() - cached.probedAt < CAP_TTL_MS) return cached
    }

    val base = ensureBase(force = force)
    val errors = mutableMapOf<String, String>()

    // Failures here and in the zone step are logged and recorded by key in the error map, not
    // thrown.
    val homeOk = runCatching { http.secureJson(HiveConfig.SECURE_JSON_PATHS.first()).isNotBlank() }
      .onFailure { e -> Log.w(TAG, "probe home failed: ${e.message}", e); errors["home"] = e.message.orEmpty() }
      .getOrDefault(false)

    val rankingCode = http.plainCode("/api/ex/v3/ranking/rankList")
    val rankingOk = rankingCode == HiveHttp.CODE_OK || rankingCode > 0

    val danmuCode = http.plainCode(
      "/api/danmu/getMovieDanmuList.do",
      mapOf("movieId" to "1", "movieKey" to "probe", "danmuStart" to "0", "danmuEnd" to "1"),
    )
    val danmuOk = danmuCode > 0

    val userCode = http.plainCode("/api/v2/user/getUserInfo")
    // Any code other than -1 counts as available.
    val userOk = userCode != -1

    // True only when the call returns a non-blank string; a thrown error or null counts as
    // unavailable.
    val zoneOk = runCatching { http.ensureSecondLevelPublic(true) }
      .onFailure { e -> Log.w(TAG, "probe zone failed: ${e.message}", e); errors["zone"] = e.message.orEmpty() }
      .getOrNull()
      .orEmpty()
      .isNotBlank()

    // Search, detail, video and category are probed only when the zone step succeeded; otherwise
    // they are false without any request.
    val searchOk = zoneOk && http.protoAvailable(
      "/api/proto/v5/drama/search",
      mapOf("searchKeys" to "a", "page" to "1", "pagesize" to "1"),
    )
    val detailOk = zoneOk && http.protoAvailable("/api/proto/v5/drama/getDetail", mapOf("id" to "1"))
    val videoOk = zoneOk && http.protoAvailable("/api/proto/v5/videoUsableUrl", mapOf("vodPlayFrom" to "probe", "playUrl" to "probe"))
    val categoryOk = zoneOk && http.protoAvailable(
      "/api/proto/v5/drama/category",
      mapOf("typeId1" to "21", "page" to "1", "pagesize" to "1"),
    )
    // When the category probe fails, a typeExtend response with any code other than -1 still marks
    // the catalog available.
    val cateOk = categoryOk || http.plainCode("/api/ex/v3/drama/typeExtend", mapOf("cate" to "21")) != -1

    val capabilities = HiveCapabilities(
      baseUrl = base,
      homeOk = homeOk,
      movieCatalogOk = cateOk,
      searchOk = searchOk,
      rankingOk = rankingOk,
      detailOk = detailOk,
      videoOk = videoOk,
      danmuOk = danmuOk,
      userInfoOk = userOk,
      secondLevelZoneOk = zoneOk,
      probedAt = System.currentTimeMillis(),
      error = errors,
    )
    cachedCapabilities = capabilities
    return capabilities
  }

  fun cached(): HiveCapabilities? = cachedCapabilities

  fun reset() {
    cachedBase = null
    cachedCapabilities = null
    // Afterwards a non-forced ensureBase finds nothing stored and returns the fallback.
    prefs.edit().remove(KEY_BASE).remove(KEY_BASE_AT).apply()
  }

  private companion object {
    private const val PREFS = "hive_session"
    private const val KEY_BASE = "base_url"
    private const val KEY_BASE_AT = "base_at"
    private const val FALLBACK_BASE = "https://juziapp.hzhcbkj.cn"
    private const val BASE_TTL_MS = 2L * 60 * 60 * 1000
    private const val CAP_TTL_MS = 10L * 60 * 1000
    private const val TAG = "HiveBootstrap"
  }
}
