package com.garvefen.kankan.tv.browse

import com.garvefen.kankan.core.domain.ContinueWatching

private class ContinueLaneContentType(
    private val items: List<ContinueWatching>,
) : (Int) -> Any? {
    /**
     * Still indexes items, so an index outside the list throws.
     */
    override fun invoke(index: Int): Any? {
        // Every item shares the default (null) content type.
        items[index]
        return null
    }
}
