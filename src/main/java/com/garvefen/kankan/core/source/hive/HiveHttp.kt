package com.garvefen.kankan.core.source.hive

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Hive 请求层（OkHttp）。
 *
 * 每个请求：基址取自 [baseProvider]，路径有无前导 `/` 均可；[publicParams] 与调用参数作查询参数，
 * 登录令牌（[tokenProvider] 非空时）放在 [TOKEN_HEADER] 请求头；POST 的 body 为 JSON。
 * 明文接口回 JSON 信封（`code` 为 200 成功，`data` 可为对象或数组）；proto 接口回 [ProtoApiResult]。
 * 失败统一抛 [HiveException]，[HiveException.stage] 区分网络、鉴权、解析、服务端与 proto 未开通。
 */
class HiveHttp(
    private val baseProvider: suspend () -> String,
    private val publicParams: HivePublicParams,
    private val tokenProvider: () -> String?,
    private val json: Json,
    private val client: OkHttpClient,
) {

    @Volatile
    private var secondLevelKey: String? = null

    /** GET 绝对地址，返回原文；不经 [baseProvider]（基址发现持锁时调用）。 */
    suspend fun rawGet(url: String): String =
        execute(Request.Builder().url(url).build()) { it.body.string() }

    /** 受保护的 JSON 端点，按服务端原文返回。 */
    suspend fun secureJson(path: String): String =
        execute(request(path, emptyMap(), null, "GET")) { it.body.string() }

    /** 明文 JSON 接口的完整信封；`code` 非 200 抛 [HiveException]。 */
    suspend fun plainEnvelope(
        path: String,
        params: Map<String, String> = emptyMap(),
        body: String? = null,
        method: String = "GET",
    ): JsonObject {
        val text = execute(request(path, params, body, method)) { it.body.string() }
        val env = try {
            json.parseToJsonElement(text).jsonObject
        } catch (e: IllegalArgumentException) {
            throw HiveException(HiveException.Stage.PARSE, "响应不是 JSON 信封：$path", cause = e)
        }
        val code = (env["code"] as? JsonPrimitive)?.intOrNull
        if (code != CODE_OK) throw failure(code ?: -1, env["msg"]?.takeIf { it != JsonNull }?.jsonPrimitive?.content, path)
        return env
    }

    /** 明文 JSON 接口的 `data`（缺省为 [JsonNull]）。 */
    suspend fun plainData(path: String, params: Map<String, String> = emptyMap()): JsonElement =
        plainEnvelope(path, params)["data"] ?: JsonNull

    /** 信封的 `code`（非 JSON 时为 HTTP 状态码）；不可达返回 -1，从不抛出。 */
    suspend fun plainCode(path: String, params: Map<String, String> = emptyMap()): Int = try {
        execute(request(path, params, null, "GET"), checkStatus = false) { resp ->
            val text = resp.body.string()
            runCatching { json.parseToJsonElement(text).jsonObject["code"]?.jsonPrimitive?.intOrNull }
                .getOrNull() ?: resp.code
        }
    } catch (e: HiveException) {
        -1
    }

    /** protobuf 端点：解开 [ProtoApiResult]，返回其 data 字节。 */
    suspend fun proto(path: String, params: Map<String, String>): ByteArray {
        val bytes = execute(request(path, params, null, "GET")) { it.body.bytes() }
        val result = HiveProto.parseApiResult(bytes)
        if (result.code != CODE_OK) throw failure(result.code, result.msg, path)
        return result.data
    }

    /** proto 端点是否可用（探测参数不必命中数据：服务端的业务错误也算可用）；从不抛出。 */
    suspend fun protoAvailable(path: String, params: Map<String, String>): Boolean = try {
        val bytes = execute(request(path, params, null, "GET"), checkStatus = false) { resp ->
            if (resp.isSuccessful) resp.body.bytes() else null
        }
        if (bytes == null) {
            false
        } else {
            val result = HiveProto.parseApiResult(bytes)
            result.code == CODE_OK || failure(result.code, result.msg, path).stage == HiveException.Stage.REMOTE
        }
    } catch (e: HiveException) {
        false
    }

    /** 二级公钥握手：返回公钥文本（各段按序拼接）；[force] 时重新请求。 */
    suspend fun ensureSecondLevelPublic(force: Boolean): String? {
        if (!force) secondLevelKey?.let { return it }
        val parts = HiveProto.parseRsaPublic(proto(SECOND_LEVEL_PUBLIC_PATH, emptyMap())).parts
        return parts.toSortedMap().values.joinToString("").takeIf { it.isNotBlank() }
            .also { secondLevelKey = it }
    }

    /** 跟随重定向，返回最终地址。 */
    suspend fun resolveRedirect(url: String, headers: Map<String, String>): String? {
        val builder = Request.Builder().url(url)
        headers.forEach { (k, v) -> builder.header(k, v) }
        return execute(builder.build()) { it.request.url.toString() }
    }

    private suspend fun request(path: String, params: Map<String, String>, body: String?, method: String): Request {
        val base = baseProvider().trimEnd('/')
        val url = try {
            "$base/${path.trimStart('/')}".toHttpUrl().newBuilder()
        } catch (e: IllegalArgumentException) {
            throw HiveException(HiveException.Stage.NETWORK, "基址无效：$base", cause = e)
        }
        params.forEach { (k, v) -> url.addQueryParameter(k, v) }
        // The public values are already URL-encoded where needed, so they go in as they are.
        publicParams.asMap().forEach { (k, v) -> url.addEncodedQueryParameter(k, v.toString()) }
        val builder = Request.Builder().url(url.build())
        tokenProvider()?.takeIf { it.isNotBlank() }?.let { builder.header(TOKEN_HEADER, it) }
        builder.method(method, body?.toRequestBody(JSON_TYPE) ?: if (method == "GET") null else ByteArray(0).toRequestBody())
        return builder.build()
    }

    private suspend fun <T> execute(
        request: Request,
        checkStatus: Boolean = true,
        read: (Response) -> T,
    ): T = withContext(Dispatchers.IO) {
        try {
            client.newCall(request).execute().use { resp ->
                if (checkStatus && !resp.isSuccessful) throw failure(resp.code, "HTTP ${resp.code}", request.url.encodedPath)
                read(resp)
            }
        } catch (e: HiveException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            throw HiveException(HiveException.Stage.NETWORK, "网络请求失败：${e.message}", cause = e)
        }
    }

    private fun failure(code: Int, msg: String?, path: String): HiveException {
        val stage = when (code) {
            CODE_PROTO_DISABLED -> HiveException.Stage.PROTO_DISABLED
            401, 403 -> HiveException.Stage.UNAUTHORIZED
            else -> HiveException.Stage.REMOTE
        }
        return HiveException(stage, msg?.takeIf { it.isNotBlank() } ?: "服务端错误 $code：$path")
    }

    companion object {
        /** 登录令牌的请求头名。 */
        const val TOKEN_HEADER = "token"
        const val CODE_OK = 200
        /** 服务端未开通 proto 能力（二级公钥未配置）。 */
        const val CODE_PROTO_DISABLED = 100016
        /** 二级公钥握手端点。 */
        const val SECOND_LEVEL_PUBLIC_PATH = "/api/proto/v5/secondLevel/publicKey"
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }
}
