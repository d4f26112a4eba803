/*
 * Merges two history records of one video by keeping the primary record and filling its blank
 * fields from the other. Source key and name are backfilled whatever the episode, while episode
 * name, URL and duration are borrowed only when keepProgress holds.
 */
package com.garvefen.kankan.core.data.local

import com.garvefen.kankan.core.domain.WatchRecord

/** 观看历史跨端合并纯逻辑：同一 videoId 冲突时取较新 `updatedAt` 为主记录；
 * 若两条记录是同一集，则用另一条记录补齐主记录中为空的剧集名、剧集地址与时长。 */
object HistoryMerge {
    private const val CLOUD_SOURCE_NAME = "\u4e91\u7aef"

    fun merge(first: WatchRecord, second: WatchRecord): WatchRecord {
        // Strict greater-than, so on equal updatedAt the first argument stays primary.
        val (primary, secondary) = if (second.updatedAt > first.updatedAt) second to first else first to second
        // Same episode means equal episodeIndex or an identical non-blank episodeUrl; e.g. indices
        // 3 and 4 with both URLs blank leave the primary's episode fields untouched.
        val keepProgress = primary.episodeIndex == secondary.episodeIndex ||
            primary.episodeUrl.isNotBlank() && primary.episodeUrl == secondary.episodeUrl
        // "云端"只是占位名，先过滤掉再回填另一条记录的真实来源名；两边都没有时保留主记录原值。
        val realSourceName = primary.sourceName.takeUnless { it == CLOUD_SOURCE_NAME }.orEmpty()
            .ifBlank { secondary.sourceName.takeUnless { it == CLOUD_SOURCE_NAME }.orEmpty() }
            .ifBlank { primary.sourceName }
        // 主记录 sourceKey 为空时借用另一条记录的。
        val realSourceKey = primary.sourceKey.ifBlank { secondary.sourceKey }
        return primary.copy(
            sourceKey = realSourceKey,
            sourceName = realSourceName,
            episodeName = if (keepProgress) primary.episodeName.ifBlank { secondary.episodeName } else primary.episodeName,
            episodeUrl = if (keepProgress) primary.episodeUrl.ifBlank { secondary.episodeUrl } else primary.episodeUrl,
            // 同一集时，主记录缺少有效时长则从另一条记录补齐。
            durationMs = if (keepProgress && primary.durationMs <= 0L) secondary.durationMs else primary.durationMs,
        )
    }
}
