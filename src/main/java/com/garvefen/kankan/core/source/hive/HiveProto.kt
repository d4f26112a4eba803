/*
 * Decodes Hive protobuf response bytes into the Proto* message types: each public parse function
 * picks the matching serializer and forwards to decode, which uses the default ProtoBuf instance.
 */
package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * Hive protobuf 回包解码。字段号按各 `Proto*` 类的声明顺序（1 起）。
 * 解码失败抛 [HiveException]（[HiveException.Stage.PARSE]）。
 */
@OptIn(ExperimentalSerializationApi::class)
object HiveProto {

    internal fun parseApiResult(bytes: ByteArray): ProtoApiResult = decode(ProtoApiResult.serializer(), bytes)

    fun parseDramaPage(bytes: ByteArray): ProtoDramaPage = decode(ProtoDramaPage.serializer(), bytes)

    fun parseDramaDetail(bytes: ByteArray): ProtoDrama = decode(ProtoDrama.serializer(), bytes)

    fun parsePlayUrl(bytes: ByteArray): ProtoPlayUrl = decode(ProtoPlayUrl.serializer(), bytes)

    fun parseRsaPublic(bytes: ByteArray): ProtoRsaPublic = decode(ProtoRsaPublic.serializer(), bytes)

    /**
     * Only IllegalArgumentException is turned into a PARSE-stage HiveException, keeping the
     * decoder's message and the original as cause; kotlinx serialization errors extend that type.
     */
    private fun <T> decode(strategy: DeserializationStrategy<T>, bytes: ByteArray): T = try {
        ProtoBuf.decodeFromByteArray(strategy, bytes)
    } catch (e: IllegalArgumentException) {
        throw HiveException(HiveException.Stage.PARSE, "protobuf 解析失败：${e.message}", cause = e)
    }
}
