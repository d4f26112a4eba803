package com.garvefen.kankan.feature.mine

// Resolves the lazy list content type of the item at the given index.
private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Uses the same index and items list as the key lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
