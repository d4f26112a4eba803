/*
 * Calls three GET endpoints of the watch-together service (server time, room fetch, room update)
 * and turns each JSON reply into a typed result tagged with the base that answered and the
 * round-trip time. Each public method builds its query map and passes it to get. get tries every
 * configured base in turn, starting from the last one that succeeded. The base list is re-read
 * from settings on every request. The remembered index is shared volatile state, written only
 * after a reply passes all checks. Failures reach callers as exceptions wrapped in Result.
 */
package com.garvefen.kankan.core.watchtogether

import android.content.Context
import android.util.Log
import com.garvefen.kankan.core.network.EndpointSettings
import com.garvefen.kankan.core.watchtogether.VideoTogetherException.Kind
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 一起看（VideoTogether）REST 客户端。
 *
 * 失败自动换可用 base，成功的记住。
 * 返回值走 Result<...>：业务错误以 VideoTogetherException 抛出。
 */
class VideoTogetherApi(
    context: Context,
    private val http: OkHttpClient,
    private val json: Json = watchTogetherJson,
) {

    /**
     * Settings store read by the bases getter on each access; a stored value "a/, b ,a" yields [a,
     * b] after trimming, dropping trailing slashes and duplicates, and a blank value falls back to
     * the defaults.
     */
    private val endpoints = EndpointSettings(context)

    /** 服务 base 列表：设置 [KEY_BASES]（逗号分隔），每次请求时读取；默认 [VideoTogetherEndpoints.DEFAULT_BASES]。 */
    private val bases: List<String> get() = endpoints
        .get(KEY_BASES, VideoTogetherEndpoints.DEFAULT_BASES.joinToString(","))
        .split(',')
        .map { it.trim().trimEnd('/') }
        .filter { it.isNotBlank() }
        .distinct()
        .ifEmpty { VideoTogetherEndpoints.DEFAULT_BASES }

    /**
     * Index of the last base that answered; it is stored unchecked, so readers reduce it with
     * modulo or coerceIn because the list may have shrunk since.
     */
    @Volatile private var preferredIndex: Int = 0

    val preferredBase: String get() = bases[preferredIndex.coerceIn(bases.indices)]

    /** 取服务器时间。 */
    suspend fun timestamp(): Result<RestResult<ServerTimestamp>> = runCatching {
        // No query parameters; the whole reply object is decoded as the timestamp.
        val raw = get("/timestamp", emptyMap())
        RestResult(
            value = json.decodeFromJsonElement(ServerTimestamp.serializer(), raw.obj),
            base = raw.base,
            rttMs = raw.rttMs,
        )
    }

    /** 取房间数据。 */
    suspend fun fetchRoom(
        code: String,
        passwordMd5: String = "",
        tempUser: String = "",
    ): Result<RestResult<RoomDto>> = runCatching {
        // Room code, password hash and an empty language are always sent; tempUser is added only
        // when non-blank.
        val params = mutableMapOf("name" to code, "password" to passwordMd5, "language" to "")
        if (tempUser.isNotBlank()) params["tempUser"] = tempUser
        val raw = get("/room/get", params)
        RestResult(
            value = json.decodeFromJsonElement(RoomDto.serializer(), raw.obj),
            base = raw.base,
            rttMs = raw.rttMs,
        )
    }

    /**
     * 上报播放状态；服务器返回上报后的房间数据。
     */
    suspend fun updateRoom(
        code: String,
        tempUser: String,
        passwordMd5: String,
        currentTimeSec: Double,
        durationSec: Double,
        paused: Boolean,
        playbackRate: Float,
        lastUpdateClientTimeSec: Double,
        url: String,
        videoTitle: String,
    ): Result<RestResult<RoomDto>> = runCatching {
        // Numbers and the flag are sent in their Kotlin toString forms, e.g. 12.5 and "false";
        // protected is always "false".
        val params = mutableMapOf(
            "name" to code,
            "password" to passwordMd5,
            "tempUser" to tempUser,
            "playbackRate" to playbackRate.toString(),
            "currentTime" to currentTimeSec.toString(),
            "paused" to paused.toString(),
            "url" to url,
            "duration" to durationSec.toString(),
            "lastUpdateClientTime" to lastUpdateClientTimeSec.toString(),
            "protected" to "false",
            "videoTitle" to videoTitle,
            "" to "",
            "language" to "",
        )
        val raw = get("/room/update", params)
        RestResult(
            value = json.decodeFromJsonElement(RoomDto.serializer(), raw.obj),
            base = raw.base,
            rttMs = raw.rttMs,
        )
    }

    /** GET → 任意 JSON 对象（内部已做错误体判定）。 */
    private suspend fun get(path: String, params: Map<String, String>): Raw = withContext(Dispatchers.IO) {
        // Snapshot so one request uses a single list even if settings change. With 3 bases and
        // preferredIndex 2, the order below is 2, 0, 1.
        val bases = bases
        // 失败自动换下一个可用 base
        val order = (0 until bases.size).map { (preferredIndex + it) % bases.size }
        var lastError: VideoTogetherException? = null
        for (index in order) {
            val base = bases[index]
            // A base that does not form a valid http(s) URL is skipped without recording an error.
            val url = buildUrl(base, path, params) ?: continue
            val start = System.nanoTime()
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("accept", "application/json")
                    .build()
                http.newCall(request).execute().use { response ->
                    val body = response.body.string()
                    // Taken after the body is read, so it covers the full download, in
                    // milliseconds.
                    val rttMs = (System.nanoTime() - start) / 1_000_000
                    // A non-2xx status is raised as the Network kind, so the catch below can
                    // decide whether to try the next base.
                    if (!response.isSuccessful) {
                        throw VideoTogetherException(
                            Kind.Network, "一起看服务异常（HTTP ${response.code}",
                        )
                    }
                    Log.d("", "base=$base path=$path code=${response.code}")
                    // A body that is not a JSON object becomes a Parse error.
                    val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
                        ?: throw VideoTogetherException(Kind.Parse, "一起看服务返回了无法解析的内容")
                    // 业务错误体：errorMessage 有值才算错
                    obj["errorMessage"]?.jsonPrimitive?.contentOrNull?.let {
                        // Any non-null errorMessage, even an empty string, counts as a failure;
                        // JSON null does not.
                        throw VideoTogetherException(Kind.Business, it)
                    }
                    // Reached only after the status, parse and errorMessage checks pass.
                    preferredIndex = index // 成功的记住
                    return@withContext Raw(obj, base, rttMs)
                }
            } catch (e: VideoTogetherException) {
                // Exceptions whose isNetworkLike is true are kept and the loop moves on; all
                // others propagate at once and end the request.
                if (e.isNetworkLike) {
                    lastError = e // 换下一个 base 重试
                } else {
                    throw e // 业务错误不换
                }
            } catch (e: SocketTimeoutException) {
                // Must precede the IOException catch because SocketTimeoutException is a subclass
                // of it.
                lastError = VideoTogetherException(Kind.Timeout, "一起看服务超时", e)
            } catch (e: IOException) {
                lastError = VideoTogetherException(Kind.Network, "一起看服务连不上", e)
            }
        }
        // Reached when every base failed or was skipped; the last recorded error wins, and if no
        // base produced a valid URL a generic Network error is thrown.
        throw lastError ?: VideoTogetherException(Kind.Network, "一起看服务暂时不可用")
    }

    private fun buildUrl(base: String, path: String, params: Map<String, String>): HttpUrl? {
        // The trailing slash is trimmed again so base and path join cleanly; path is expected to
        // start with "/".
        val httpUrl = "${base.trimEnd('/')}$path".toHttpUrlOrNull() ?: return null
        val builder = httpUrl.newBuilder()
        // addQueryParameter encodes keys and values, so codes and titles may contain any
        // characters.
        params.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        return builder.build()
    }

    /**
     * Parsed reply plus the base that served it and its round-trip time, used by the public
     * methods to build RestResult.
     */
    private data class Raw(val obj: JsonObject, val base: String, val rttMs: Long)

    companion object {
        /** [EndpointSettings] 键：一起看服务 base 列表。 */
        const val KEY_BASES = "watch_together_bases"
    }
}
