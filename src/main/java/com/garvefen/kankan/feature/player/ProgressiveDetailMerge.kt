/*
 * Merges a newly loaded detail into the one already held, so that an episode known for the
 * requested source is not lost when the incoming data lacks it. Sources are deduplicated by key
 * first, and at most one episode is ever added, only to the matching source.
 */
package com.garvefen.kankan.feature.player

import com.garvefen.kankan.core.domain.Episode
import com.garvefen.kankan.core.domain.PlaySource
import com.garvefen.kankan.core.domain.VideoDetail

/**
 * 把 [incoming] 详情与当前的 [current] 合并：
 *
 * - 若 [current] 为空，直接采用 [incoming]（做一次按 key 去重）；
 * - 若 incoming 中没有 [sourceKey] 源，或该源已含 [episodeIndex] 集，直接采用 incoming；
 * - 若 current 的同名源含有该集，把它按集号顺序插入 incoming 的该源，不改其它源的集数；
 * - 其余情况直接使用 incoming。
 */
internal fun mergeProgressiveDetail(
    current: VideoDetail?,
    incoming: VideoDetail,
    sourceKey: String,
    episodeIndex: Int,
): VideoDetail {
    // Dedup happens before every return, so all results carry unique source keys; distinctBy keeps
    // the first source for each key.
    val incomingDeduped = incoming.copy(playSources = dedupeByKey(incoming.playSources))
    if (current == null) return incomingDeduped

    val targetSource = incomingDeduped.playSources.firstOrNull { it.key == sourceKey }
        ?: return incomingDeduped
    if (targetSource.episodes.any { it.index == episodeIndex }) return incomingDeduped

    // current is not deduplicated; the first source with the key is used.
    val currentTarget = current.playSources.firstOrNull { it.key == sourceKey }
        ?: return incomingDeduped
    val newEpisode = currentTarget.episodes.firstOrNull { it.index == episodeIndex }
        ?: return incomingDeduped

    val mergedTarget = targetSource.copy(
        episodes = withEpisodeAppended(targetSource.episodes, newEpisode),
    )
    return incomingDeduped.copy(
        playSources = incomingDeduped.playSources.map { source ->
            if (source.key == sourceKey) mergedTarget else source
        },
    )
}

private fun dedupeByKey(sources: List<PlaySource>): List<PlaySource> {
    if (sources.size <= 1) return sources
    return sources.distinctBy { it.key }
}

private fun withEpisodeAppended(episodes: List<Episode>, episode: Episode): List<Episode> {
    // An empty or one-element list counts as ascending; an unordered list just gets the episode at
    // its end.
    val isAscending = episodes.zipWithNext().all { (a, b) -> a.index <= b.index }
    if (!isAscending) return episodes + episode
    // Example: indices [1,2,4] with episode 3 give insertAt 2 and [1,2,3,4]; [1,2] with 5 give -1
    // and an append.
    val insertAt = episodes.indexOfFirst { it.index > episode.index }
    if (insertAt < 0) return episodes + episode
    val result = episodes.toMutableList()
    result.add(insertAt, episode)
    return result
}
