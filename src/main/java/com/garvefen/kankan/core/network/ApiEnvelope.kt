/*
 * Decodes a backend response wrapper and turns business failures into exceptions. getEnvelope and
 * getData each fetch raw text through ApiTransport and decode it as ApiEnvelope of the caller's
 * type. Decode errors are rethrown as ApiException with Parse, and a non-success code goes through
 * ApiException.of. defaultMessage supplies fallback text for each ApiError.
 */
package com.garvefen.kankan.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * 后端统一响应外壳。`code == 200 / 1` (兼容旧 codeOK=1) 视为成功。
 */
@Serializable
data class ApiEnvelope<T>(
    val code: Int = 0,
    val msg: String? = null,
    val data: T? = null,
    @SerialName("error_code") val errorCode: Int? = null,
    val page: Int? = null,
    val limit: Int? = null,
    val total: Int? = null,
    val pageCount: Int? = null,
) {
    /**
     * Any other code fails, including the default 0 when the field is absent.
     */
    val isSuccess: Boolean get() = code == CODE_OK || code == CODE_OK_LEGACY

    companion object {
        const val CODE_OK = 200
        const val CODE_OK_LEGACY = 1
    }
}

/**
 * 统一响应包 `{code,msg,data}` 的解析与错误换算。
 *
 *  - [getEnvelope]：返回整个信封，业务失败时由信封的 code/msg/error_code 换算异常。
 *  - [getData]：同样解包，只返回信封内的 `data`。
 */

/** 默认人类可读消息（服务端未给 msg 时兜底）。 */
internal fun defaultMessage(error: ApiError): String =
    when (error) {
        ApiError.Network -> "网络连接失败，请检查网络"
        ApiError.Timeout -> "请求超时，请稍后重试"
        ApiError.SignatureRejected -> "接口签名验证失败"
        ApiError.Unauthorized -> "没有访问权限"
        ApiError.NotFound -> "接口不存在"
        ApiError.Remote -> "服务端返回错误"
        ApiError.Parse -> "数据解析失败"
    }

/** 拉取并解包 `{code,msg,data}`：成功返回 [ApiEnvelope]，失败抛 [ApiException]。 */
suspend inline fun <reified T> ApiTransport.getEnvelope(
    json: Json,
    path: String,
    params: Map<String, String> = emptyMap(),
    headers: Map<String, String> = emptyMap(),
): ApiEnvelope<T> {
    // Only a non-empty headers map uses getTextWithHeaders; getData always calls getText.
    val raw = if (headers.isEmpty()) getText(path, params) else getTextWithHeaders(path, params, headers)
    // The reified T lets T's serializer be looked up from the Json module at the call site.
    val envelope =
        runCatching { json.decodeFromString(ApiEnvelope.serializer(json.serializersModule.serializer<T>()), raw) }
            .getOrElse { throw ApiException(msg = "响应解析失败: ${it.message}", error = ApiError.Parse, cause = it) }
    if (!envelope.isSuccess) {
        // A missing msg becomes empty text and a missing error_code becomes 0.
        throw ApiException.of(envelope.code, envelope.msg.orEmpty(), envelope.errorCode ?: 0)
    }
    return envelope
}

/** 仅取信封内的 `data`，解析与失败处理同 [getEnvelope]。 */
suspend inline fun <reified T> ApiTransport.getData(
    json: Json,
    path: String,
    params: Map<String, String> = emptyMap(),
): T {
    val raw = getText(path, params)
    val envelope =
        runCatching { json.decodeFromString(ApiEnvelope.serializer(json.serializersModule.serializer<T>()), raw) }
            .getOrElse { throw ApiException(msg = "响应解析失败: ${it.message}", error = ApiError.Parse, cause = it) }
    if (!envelope.isSuccess) {
        throw ApiException.of(envelope.code, envelope.msg.orEmpty(), envelope.errorCode ?: 0)
    }
    // Success does not ensure data is present, since the field defaults to null.
    @Suppress("UNCHECKED_CAST")
    return envelope.data as T
}
