/*
 * Adapts a per-episode content-type function into an index-based lookup over a fixed episode list.
 */
package com.garvefen.kankan.tv.detail

import com.garvefen.kankan.core.domain.Episode

class EpisodeContentType(
    private val contentType: (Episode) -> Any?,
    private val items: List<Episode>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
