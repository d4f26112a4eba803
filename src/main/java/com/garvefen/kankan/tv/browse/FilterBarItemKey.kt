/*
 * Maps a filter bar index to a key by passing the index and its filter option to key.
 */
package com.garvefen.kankan.tv.browse

import com.garvefen.kankan.core.domain.FilterOption

internal class FilterBarItemKey(
    private val key: (Int, FilterOption) -> Any,
    private val items: List<FilterOption>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
