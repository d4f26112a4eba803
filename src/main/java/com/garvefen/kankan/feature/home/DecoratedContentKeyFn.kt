/*
 * Maps a list index to the key that the key function gives the item at that position.
 */
package com.garvefen.kankan.feature.home

internal class DecoratedContentKeyFn(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key(items[i])
}
