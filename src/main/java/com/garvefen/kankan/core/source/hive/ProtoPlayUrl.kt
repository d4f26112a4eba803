/*
 * Serializable record of a playback address, with request headers, several integer options,
 * per-platform core strings and a message.
 */
package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves any field
 * out.
 */
@Serializable
data class ProtoPlayUrl(
    val playUrl: String = "",
    val fitMode: Int = 0,
    val mirrorMode: Int = 0,
    val timeout: Int = 0,
    val direct: Int = 0,
    val headers: Map<String, String> = emptyMap(),
    val androidPlayCore: String = "",
    val iosPlayCore: String = "",
    val msg: String = ""
)
