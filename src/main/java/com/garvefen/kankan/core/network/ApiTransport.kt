package com.garvefen.kankan.core.network

/**
 * 纯字符串传输契约：取回原始文本 / 透传 JSON 原文。
 */
interface ApiTransport {
    /** GET 请求，返回响应原文。 */
    suspend fun getText(
        path: String,
        params: Map<String, String> = emptyMap(),
    ): String

    /** 带请求头的 GET；默认忽略 [headers]，直接走 [getText]。 */
    suspend fun getTextWithHeaders(
        path: String,
        params: Map<String, String>,
        headers: Map<String, String>,
    ): String = getText(path, params)

    /** 以 JSON 原文为请求体的 POST，返回响应原文。 */
    suspend fun postJson(
        path: String,
        body: String,
        headers: Map<String, String> = emptyMap(),
    ): String
}
