/*
 * Draws one poster card for the video at the given index. A click passes that video to onOpen, and
 * subtitle and progress come from their optional functions.
 */
package com.garvefen.kankan.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garvefen.kankan.core.domain.Video

/** 海报行中的每一项：点击打开视频，副标题与进度均可选 */
class TvPosterRowItem(
    private val items: List<Video>,
    private val onOpen: (Video) -> Unit,
    private val subtitleFor: ((Video) -> String?)?,
    private val progressFor: ((Video) -> Float?)?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // When subtitleFor or progressFor is null, that card field is passed as null.
        TvPosterCard(
            video = item,
            onClick = { onOpen(item) },
            subtitle = subtitleFor?.invoke(item),
            progress = progressFor?.invoke(item),
        )
    }
}
