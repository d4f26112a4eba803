/*
 * Applies key to items[index], turning a lazy-list index into an item key. An index outside items
 * throws.
 */
package com.garvefen.kankan.feature.home

import com.garvefen.kankan.core.domain.Video
import kotlin.jvm.functions.Function1

class HomeSectionGroup4KeyLambda(
    private val key: (Video) -> Any,
    private val items: List<Video>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
