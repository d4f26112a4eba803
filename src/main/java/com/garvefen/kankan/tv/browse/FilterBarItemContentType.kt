package com.garvefen.kankan.tv.browse

import com.garvefen.kankan.core.domain.FilterOption

internal class FilterBarItemContentType(
    private val items: List<FilterOption>,
) : (Int) -> Any? {
    // All filter chips share the default (null) content type.
    override fun invoke(index: Int): Any? {
        // This read still throws for an index outside items.
        items[index]
        return null
    }
}
