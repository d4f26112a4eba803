/*
 * Wraps API failures in one exception that carries an ApiError kind, the status code and the
 * server envelope error_code. of() derives the kind from these inputs, and signatureIssue
 * re-derives the cause from errorCode on every read.
 */
package com.garvefen.kankan.core.network

/**
 * 带稳定种类的统一异常。[code] 是状态码（默认 0）；
 * [errorCode] 是服务端信封 `error_code`，供 [SignatureIssue] 归因。
 */
class ApiException(
    val code: Int = 0,
    val msg: String = "",
    val error: ApiError = ApiError.Remote,
    val errorCode: Int = 0,
    cause: Throwable? = null,
) : Exception(msg.ifBlank { defaultMessage(error) }, cause) {
    /** 按 [errorCode] 归因的签名问题，不是签名问题时为 null。 */
    val signatureIssue: SignatureIssue? get() = SignatureIssue.of(errorCode)

    /** 是否签名被拒。 */
    val isSignatureRejected: Boolean get() = error == ApiError.SignatureRejected

    companion object {
        /** 按状态码 + 错误信息 + 业务错误码换算异常。 */
        fun of(
            code: Int,
            msg: String,
            errorCode: Int = 0,
        ): ApiException {
            // Only a 401 can be a signature rejection: a 401 with msg "bad sign" or errorCode 4
            // qualifies, but a 403 with errorCode 4 does not.
            val signatureRejected =
                code == 401 &&
                    (
                        msg.contains("签名") ||
                            msg.contains("sign", ignoreCase = true) ||
                            SignatureIssue.of(errorCode) != null
                    )
            // The signature check must come first, or the generic 401 branch would take those
            // cases.
            val kind =
                when {
                    signatureRejected -> ApiError.SignatureRejected
                    code == 401 || code == 403 -> ApiError.Unauthorized
                    code == 404 -> ApiError.NotFound
                    else -> ApiError.Remote
                }
            // 签名问题时把错误码编号带进消息
            val tag = SignatureIssue.of(errorCode)?.let { " (error_code=$errorCode)" }.orEmpty()
            return ApiException(code, msg + tag, kind, errorCode)
        }
    }
}
