package com.garvefen.kankan.core.network

/**
 * 稳定的错误种类：
 *  - [Network]/[Timeout] 传输层失败；[Parse] 响应解析失败。
 *  - [SignatureRejected]：HTTP 401 且服务端提示签名异常（详见 [SignatureIssue]）。
 *  - [Unauthorized] 401/403（非签名）；[NotFound] 404；[Remote] 其余服务端错误。
 */
enum class ApiError { Network, Timeout, SignatureRejected, Unauthorized, NotFound, Remote, Parse }
