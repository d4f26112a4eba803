/*
 * Identifies a video for watch-together sync by vod id, source key and episode index.
 */
package com.garvefen.kankan.core.watchtogether

/** Video identity used by watch-together sync. */
data class WatchTogetherVideo(
    val vodId: String,
    val sourceKey: String,
    val episodeIndex: Int,
    val rawKey: String = ""
) {
    /**
     * Recomputed on every read.
     */
    val key: String get() = WatchTogetherVideoKey.encode(vodId, sourceKey, episodeIndex)

    /**
     * Ignores rawKey, unlike equals; null never matches.
     */
    fun sameAs(other: WatchTogetherVideo?): Boolean =
        other != null &&
            vodId == other.vodId &&
            sourceKey == other.sourceKey &&
            episodeIndex == other.episodeIndex
}
