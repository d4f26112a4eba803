/*
 * Picks the play source and episode that playback should start on, from optional video details, an
 * optional watch record and a hint source key and episode index. resolveStartSelection drops
 * sources without episodes, then tries in order: the hint (only when preferHint), the record's
 * episode URL, its source name, its source key, the hint again, an episode-index scan across
 * sources, and finally the first source. The helpers compare text trimmed and case-insensitively,
 * and fall back to a source's first episode.
 */
package com.garvefen.kankan.feature.player

import com.garvefen.kankan.core.domain.Episode
import com.garvefen.kankan.core.domain.PlaySource
import com.garvefen.kankan.core.domain.VideoDetail
import com.garvefen.kankan.core.domain.WatchRecord

internal fun resolveStartSelection(
    detail: VideoDetail?,
    record: WatchRecord?,
    hintSourceKey: String,
    hintEpisodeIndex: Int,
    preferHint: Boolean
): StartSelection? {
    // Dropping sources with no episodes is what keeps every later first() on a source's episodes
    // from throwing.
    val sources = detail?.playSources.orEmpty().filter { it.episodes.isNotEmpty() }
    if (sources.isEmpty()) return null

    if (preferHint) hintSelection(sources, record, hintSourceKey, hintEpisodeIndex)?.let { return it }

    if (record != null) {
        // A URL match fixes both source and episode, while name and key matches fix only the
        // source and leave the episode to episodeFor.
        matchByEpisodePath(sources, record)?.let { return it }
        matchBySourceName(sources, record)?.let { return episodeSelection(it, record) }
        matchBySourceKey(sources, record)?.let { return episodeSelection(it, record) }
    }

    hintSelection(sources, record, hintSourceKey, hintEpisodeIndex)?.let { return it }

    // Example: record episodeIndex 0 and hint 3 give target 3, so the first source holding an
    // episode numbered 3 wins; with no target, or no such source, the first source is used.
    val targetIndex = record?.episodeIndex?.takeIf { it > 0 } ?: hintEpisodeIndex.takeIf { it > 0 }
    val source = targetIndex
        ?.let { wanted -> sources.firstOrNull { source -> source.episodes.any { it.index == wanted } } }
        ?: sources.first()

    val episode = if (record != null) {
        episodeFor(source, record)
    } else {
        // With no record, a hint index of 0 or less matches nothing, so the first episode is
        // taken.
        source.episodes.firstOrNull { hintEpisodeIndex > 0 && it.index == hintEpisodeIndex }
            ?: source.episodes.first()
    }
    return StartSelection(source, episode)
}

private fun hintSelection(
    sources: List<PlaySource>,
    record: WatchRecord?,
    hintSourceKey: String,
    hintEpisodeIndex: Int
): StartSelection? {
    val normalizedHint = hintSourceKey.trim()
    if (normalizedHint.isEmpty()) return null

    val source = sources.firstOrNull { sameText(it.key, normalizedHint) } ?: return null
    val episode = hintEpisodeIndex.takeIf { it > 0 }
        ?.let { wanted -> source.episodes.firstOrNull { it.index == wanted } }
        ?: episodeFor(source, record)
    return StartSelection(source, episode)
}

private fun matchByEpisodePath(sources: List<PlaySource>, record: WatchRecord): StartSelection? {
    val targetUrl = record.episodeUrl.trim()
    if (targetUrl.isEmpty()) return null
    val matches = sources.mapNotNull { source ->
        source.episodes
            .firstOrNull { it.url.isNotBlank() && it.url.trim() == targetUrl }
            ?.let { StartSelection(source, it) }
    }
    if (matches.isEmpty()) return null
    return matches.firstOrNull {
        sameText(it.source.key, record.sourceKey) || sameText(it.source.name, record.sourceName)
    } ?: matches.first()
}

private fun matchBySourceName(sources: List<PlaySource>, record: WatchRecord): PlaySource? {
    val targetName = record.sourceName.trim()
    if (targetName.isEmpty()) return null
    return sources.firstOrNull { sameText(it.name, targetName) }
}

private fun matchBySourceKey(sources: List<PlaySource>, record: WatchRecord): PlaySource? {
    val targetKey = record.sourceKey.trim()
    if (targetKey.isEmpty()) return null
    return sources.firstOrNull { sameText(it.key, targetKey) }
}

/**
 * Tries the record's episode index (if above 0), then its URL, then the first episode; a null
 * record goes straight to the first episode.
 */
private fun episodeFor(source: PlaySource, record: WatchRecord?): Episode {
    record?.episodeIndex?.takeIf { it > 0 }?.let { wanted ->
        source.episodes.firstOrNull { it.index == wanted }?.let { return it }
    }
    val targetUrl = record?.episodeUrl.orEmpty().trim()
    if (targetUrl.isNotEmpty()) {
        source.episodes.firstOrNull { it.url.isNotBlank() && it.url.trim() == targetUrl }?.let { return it }
    }
    return source.episodes.first()
}

private fun episodeSelection(source: PlaySource, record: WatchRecord): StartSelection =
    StartSelection(source, episodeFor(source, record))

/**
 * A value that is empty after trimming never matches, so two blank keys are not treated as equal.
 */
private fun sameText(a: String, b: String): Boolean {
    val left = a.trim()
    val right = b.trim()
    return left.isNotEmpty() && right.isNotEmpty() && (left == right || left.equals(right, ignoreCase = true))
}
