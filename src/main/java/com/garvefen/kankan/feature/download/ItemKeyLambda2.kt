/*
 * Gives the key for a list index by passing items[index] to key.
 */
package com.garvefen.kankan.feature.download

import kotlin.jvm.internal.Lambda

class ItemKeyLambda2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key(items[index])
}
