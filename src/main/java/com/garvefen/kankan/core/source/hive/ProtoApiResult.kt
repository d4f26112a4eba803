package com.garvefen.kankan.core.source.hive

/**
 * 接口结果:code/msg 与 data(protobuf 字节)。
 */
internal data class ProtoApiResult(
    val code: Int = 0,
    val msg: String = "",
    val data: ByteArray = ByteArray(0),
)
