/*
 * Turns a per-video content type function into one that takes a list index.
 */
package com.garvefen.kankan.tv.ui

import com.garvefen.kankan.core.domain.Video

/** items(contentType = ...) 的下标适配：按下标取出视频再求 contentType */
class TvPosterRowContentTypeLambda(
    private val contentType: (Video) -> Any?,
    private val items: List<Video>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
