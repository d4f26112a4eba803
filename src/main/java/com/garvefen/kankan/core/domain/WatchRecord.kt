/*
 * Holds where playback of one episode of a video stopped, with its source, position and duration
 * in milliseconds, and works out how far through the episode that point is.
 */
package com.garvefen.kankan.core.domain

import kotlin.ranges.coerceIn

/** 观看记录 */
data class WatchRecord(
    val video: com.garvefen.kankan.core.domain.Video,
    val sourceKey: String = "",
    val sourceName: String = "",
    val episodeIndex: Int = 1,
    val episodeName: String = "",
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val updatedAt: Long = System.currentTimeMillis(),
    val episodeUrl: String = "",
    val season: Int = 0,
) {
    /**
     * Position divided by duration, clamped to 0..1; for example, 30000 of 120000 ms gives 0.25,
     * and a zero or negative duration gives 0 rather than dividing.
     */
    val progress: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
