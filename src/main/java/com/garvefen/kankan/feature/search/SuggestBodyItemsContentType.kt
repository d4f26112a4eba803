/*
 * Gets a suggestion row's content type by passing the word at that index to contentType.
 */
package com.garvefen.kankan.feature.search

private class SuggestBodyItemsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
