package com.garvefen.kankan.core.watchtogether

/** Generic REST result wrapper with the base that actually answered.
 * 通用 REST 结果包装，携带实际应答的 base。
 */
data class RestResult<T>(
    val value: T,

    /** Endpoint base that answered.
     * 实际应答的端点 base。
     */
    val base: String,

    val rttMs: Long,
)
