/*
 * Maps an index to a key by fetching that Video and passing the index and item to key.
 */
package com.garvefen.kankan.tv.browse

import com.garvefen.kankan.core.domain.Video

private class PosterLaneKey(
    private val items: List<Video>,
    private val key: (index: Int, item: Video) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
