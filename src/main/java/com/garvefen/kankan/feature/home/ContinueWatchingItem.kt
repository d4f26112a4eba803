/*
 * Draws one continue-watching entry as a 98 dp wide card. It looks the entry up by index in the
 * held list and fills the card from the entry's video, episode label and progress. Tapping the
 * card resumes playback through the supplied callback.
 */
package com.garvefen.kankan.feature.home

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvefen.kankan.core.domain.ContinueWatching
import com.garvefen.kankan.ui.components.ContinueCard

internal class ContinueWatchingItem(
    private val items: List<ContinueWatching>,
    private val onResumePlay: (String, String, Int) -> Unit,
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        // Throws if the index is outside the held list.
        val cw = items[index]
        ContinueCard(
            title = cw.video.title,
            posterUrl = cw.video.poster,
            episodeLabel = episodeLabel(cw),
            progress = cw.progress,
            modifier = Modifier.width(98.dp),
            onClick = remember(onResumePlay, cw) {
                ContinueWatchingResume(onResumePlay, cw)
            },
        )
    }
}
