/*
 * Builds a row key by passing the suggestion word at an index to key.
 */
package com.garvefen.kankan.feature.search

private class SuggestBodyItemsKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
