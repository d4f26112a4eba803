package com.garvefen.kankan.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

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
     * Only code decides success; errorCode and a null data are ignored here, so a successful
     * envelope may still carry no data.
     */
    val isSuccess: Boolean get() = code == CODE_OK || code == CODE_OK_LEGACY

    companion object {
        const val CODE_OK = 200
        const val CODE_OK_LEGACY = 1
    }
}
