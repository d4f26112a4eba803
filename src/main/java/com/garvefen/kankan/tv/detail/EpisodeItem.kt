/*
 * Renders one episode chip for each list index inside a lazy list, and highlights the episode
 * whose own index equals episodeIndex. A click reports the selection first, then starts playback
 * with the source key, the episode index and a resume offset.
 */
package com.garvefen.kankan.tv.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garvefen.kankan.core.domain.Episode
import com.garvefen.kankan.core.domain.PlaySource
import com.garvefen.kankan.core.domain.WatchRecord
import com.garvefen.kankan.tv.ui.TvChip

class EpisodeItem(
    private val items: List<Episode>,
    private val history: WatchRecord?,
    private val episodeIndex: Int,
    private val onSelectEpisode: (Int) -> Unit,
    private val onPlay: (String, Int, Long) -> Unit,

    private val episodeSource: PlaySource
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        val episode = items[p2]
        // Resume only when the history points at this very source and episode.
        val savedPositionMs = history
            ?.takeIf { it.sourceKey == episodeSource.key && it.episodeIndex == episode.index }
            ?.positionMs ?: 0L
        TvChip(
            label = episode.name.ifBlank { "第${episode.index}集" },
            selected = episode.index == episodeIndex,
            onClick = {
                onSelectEpisode(episode.index)
                onPlay(episodeSource.key, episode.index, savedPositionMs)
            },
        )
    }
}
