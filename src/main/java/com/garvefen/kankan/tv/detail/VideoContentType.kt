/*
 * Adapts a per-video content-type function into an index-based lookup over a fixed video list.
 */
package com.garvefen.kankan.tv.detail

import com.garvefen.kankan.core.domain.Video

class VideoContentType(
    private val contentType: (Video) -> Any?,
    private val items: List<Video>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
