package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.Serializable

/**
 * 接口结果:code/msg 与 data(protobuf 字节)。
 */
@Serializable
internal data class ProtoApiResult(
    val code: Int = 0,
    val msg: String = "",
    val data: ByteArray = ByteArray(0),
)
