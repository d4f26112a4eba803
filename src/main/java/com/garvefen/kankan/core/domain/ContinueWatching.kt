/*
 * Pairs a video with the source, episode and optional progress used to resume it.
 */
package com.garvefen.kankan.core.domain

data class ContinueWatching(
    val video: Video,
    val sourceKey: String = "",
    val sourceName: String = "",
    val episodeIndex: Int = 1,
    val episodeName: String = "",
    val progress: Float? = null,
)
