/*
 * Describes one stored playback record: a video with its source, episode, playback position and
 * duration.
 */
package com.garvefen.kankan.core.data.local

import kotlinx.serialization.Serializable

/**
 * Every field but video has a default, so kotlinx.serialization can decode input that lacks those
 * keys.
 */
@Serializable
data class StoredRecord(
    val video: StoredVideo,
    val sourceKey: String = "",
    val sourceName: String = "",
    val episodeIndex: Int = 1,
    val episodeName: String = "",
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val updatedAt: Long = 0,
    /** 该集播放地址；缺省空 */
    val episodeUrl: String = "",
    /** 季号 */
    val season: Int = 0,
)
