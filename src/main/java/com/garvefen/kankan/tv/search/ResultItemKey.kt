/*
 * Turns a key function over index and video into an index-only key lookup on a fixed list.
 */
package com.garvefen.kankan.tv.search

import com.garvefen.kankan.core.domain.Video

private class ResultItemKey(
    private val key: (Int, Video) -> Any,
    private val items: List<Video>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
