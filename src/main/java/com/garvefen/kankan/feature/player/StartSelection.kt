/*
 * Pairs one chosen play source with one chosen episode and exposes their key, name and index as
 * flat read-only properties.
 */
package com.garvefen.kankan.feature.player

import com.garvefen.kankan.core.domain.Episode
import com.garvefen.kankan.core.domain.PlaySource

/**
 * 站点 × 集 二级选择结果。
 */
data class StartSelection(val source: PlaySource, val episode: Episode) {
    val sourceKey: String get() = source.key
    val sourceName: String get() = source.name
    val episodeIndex: Int get() = episode.index
    val episodeName: String get() = episode.name
}
