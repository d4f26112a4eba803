/*
 * Describes one playback line and its episodes; the episode count is read from the list.
 */
package com.garvefen.kankan.core.domain

/** 播放源 / 线路。 */
data class PlaySource(
    val key: String,
    val name: String,
    val episodes: List<Episode> = emptyList(),
) {
    val episodeCount: Int get() = episodes.size
}
