package com.garvefen.kankan.feature.mine

// Resolves the lazy list key of the item at the given index.
private class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * The index must fall within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
