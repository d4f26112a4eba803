/*
 * Adapts a span function that takes the video into the index-only span callback a lazy grid
 * expects.
 */
package com.garvefen.kankan.tv.browse

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.garvefen.kankan.core.domain.Video

internal class CategoryGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Video) -> GridItemSpan,
    private val items: List<Video>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws from the list lookup before span is called.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
