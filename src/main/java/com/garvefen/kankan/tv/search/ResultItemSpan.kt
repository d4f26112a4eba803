/*
 * Turns a span function over scope, index and video into the two-argument span callback that lazy
 * grids expect. The video is found by index in a fixed list.
 */
package com.garvefen.kankan.tv.search

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.garvefen.kankan.core.domain.Video

private class ResultItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Video) -> GridItemSpan,
    private val items: List<Video>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
