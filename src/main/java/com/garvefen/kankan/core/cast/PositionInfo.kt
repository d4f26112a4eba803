/*
 * Playback position and duration in milliseconds plus the track URI, all defaulting to -1 or
 * empty.
 */
package com.garvefen.kankan.core.cast

data class PositionInfo(
    val positionMs: Long = -1,
    val durationMs: Long = -1,
    val trackUri: String = "",
)
