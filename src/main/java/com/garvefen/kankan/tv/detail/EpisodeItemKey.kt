/*
 * Turns a per-episode key function into an index-based key lookup over the given list.
 */
package com.garvefen.kankan.tv.detail

import com.garvefen.kankan.core.domain.Episode

class EpisodeItemKey(
    private val key: (Episode) -> Any,
    private val items: List<Episode>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
