package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * 明文 JSON 接口的信封。`data` 保留为原始 JSON 对象。
 */
@Serializable
internal data class PlainEnvelopeDto(
    val code: Int = 0,
    val msg: String? = null,
    val data: JsonObject? = null,
    val str: String? = null,
    val total: Int = 0,
)
