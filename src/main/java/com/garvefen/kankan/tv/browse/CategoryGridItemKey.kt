/*
 * Maps a grid index to a key by passing the index and its video to key.
 */
package com.garvefen.kankan.tv.browse

import com.garvefen.kankan.core.domain.Video

internal class CategoryGridItemKey(
    private val key: (Int, Video) -> Any,
    private val items: List<Video>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
