package com.garvefen.kankan.core.watchtogether

import kotlinx.serialization.Serializable

/** Server timestamp; both fields default so missing fields still parse.
 * 服务端时间戳；两个字段都有默认值，缺字段时也能解析。
 */
@Serializable
data class ServerTimestamp(
    val timestamp: Double = 0.0,
    val vtVersion: Long = 0L,
)
