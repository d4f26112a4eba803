/*
 * Orders download task and playback spec pairs by the task's episodeIndex, ascending; the spec
 * plays no part in the order.
 */
package com.garvefen.kankan.feature.player

import com.garvefen.kankan.core.download.DownloadTask
import com.garvefen.kankan.core.download.LocalPlaybackSpec

internal class EpisodeIndexComparator : Comparator<Pair<DownloadTask, LocalPlaybackSpec>> {
    /**
     * Equal episode indices return 0, so a stable sort keeps those pairs in their input order.
     */
    override fun compare(a: Pair<DownloadTask, LocalPlaybackSpec>, b: Pair<DownloadTask, LocalPlaybackSpec>): Int =
        compareValues(a.first.episodeIndex, b.first.episodeIndex)
}
