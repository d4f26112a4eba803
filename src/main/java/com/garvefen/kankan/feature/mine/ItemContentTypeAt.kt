/*
 * Resolves a grid index to the content type of items[i] through contentType.
 */
package com.garvefen.kankan.feature.mine

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
