package com.garvefen.kankan.core.player

/**
 * A locally-playable media group, as returned by [OfflineMediaResolver].
 */
data class OfflineMedia(
    val taskId: String,
    val title: String,
    val videoId: String = "",
    val poster: String = "",
    val format: String = "",
    /** Episodes in play order; `index` is the episode number. */
    val episodes: List<OfflineEpisode> = emptyList(),
) {
    /** True if at least one episode has a non-blank uri. */
    val playable: Boolean get() = episodes.any { it.uri.isNotBlank() }
}
