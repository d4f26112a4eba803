/*
 * Immutable snapshot of a TV detail screen, from which the selected source and episode name are
 * derived.
 */
package com.garvefen.kankan.tv.detail

import com.garvefen.kankan.core.domain.PlaySource
import com.garvefen.kankan.core.domain.VideoDetail
import com.garvefen.kankan.core.domain.WatchRecord

data class TvDetailUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val detail: VideoDetail? = null,
    val sourceIndex: Int = -1,
    val episodeIndex: Int = 0,
    val favorite: Boolean = false,
    val history: WatchRecord? = null,
) {
    /**
     * Null without detail or for an out-of-range sourceIndex, such as the default -1.
     */
    val source: PlaySource? get() = detail?.playSources?.getOrNull(sourceIndex)
    /**
     * Matches the episode's index field, not its list position; empty when none matches.
     */
    val episodeName: String get() = source?.episodes?.firstOrNull { it.index == episodeIndex }?.name.orEmpty()
}
