/*
 * Returns null as the content type for each index, though the list read still throws when the
 * index is out of range.
 */
package com.garvefen.kankan.tv.detail

import com.garvefen.kankan.core.domain.PlaySource

class NullSourceContentType(private val items: List<PlaySource>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
