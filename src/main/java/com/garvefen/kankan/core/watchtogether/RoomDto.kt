/*
 * Models one watch-together room as a kotlinx.serialization data class holding playback position,
 * rate, pause state, media URLs and visibility flags.
 */
package com.garvefen.kankan.core.watchtogether

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RoomDto(
    val name: String = "",
    val lastUpdateClientTime: Double = 0.0,
    val lastUpdateServerTime: Double = 0.0,
    val playbackRate: Double = 1.0,
    val currentTime: Double = 0.0,
    val paused: Boolean = true,
    val url: String = "",
    val duration: Double = 0.0,
    @SerialName("public") val isPublic: Boolean = false,
    @SerialName("protected") val isProtected: Boolean = false,
    val videoTitle: String = "",
    val backgroundUrl: String = "",
    val m3u8Url: String = "",
    val uuid: String = "",
    @SerialName("waitForLoadding") val waitForLoading: Boolean = false,
    @SerialName("beginLoaddingTimestamp") val beginLoadingTimestamp: Double = 0.0,
    val memberCount: Int = 0,
    @SerialName("timestamp") val serverTimestamp: Double = 0.0,
)
