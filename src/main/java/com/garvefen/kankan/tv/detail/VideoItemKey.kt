/*
 * Turns a per-video key function into an index-based key lookup over the list.
 */
package com.garvefen.kankan.tv.detail

import com.garvefen.kankan.core.domain.Video

class VideoItemKey(
    private val key: (Video) -> Any?,
    private val items: List<Video>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
