/*
 * Adapts a per-item content-type function into an index lookup: it applies the function to the
 * item at that position in a fixed list.
 */
package com.garvefen.kankan.feature.home

internal class ContinueWatchingContentTypeFn(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
