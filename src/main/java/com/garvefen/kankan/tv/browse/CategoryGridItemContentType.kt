package com.garvefen.kankan.tv.browse

import com.garvefen.kankan.core.domain.Video

internal class CategoryGridItemContentType(
    private val items: List<Video>,
) : (Int) -> Any? {
    // All grid items share the default (null) content type.
    override fun invoke(index: Int): Any? {
        // This read still throws for an index outside items.
        items[index]
        return null
    }
}
