/*
 * Maps a lazy-list index to a content type by passing items[index] to contentType, so the index
 * must be in range.
 */
package com.garvefen.kankan.feature.home

import com.garvefen.kankan.core.domain.Video
import kotlin.jvm.functions.Function1

class HomeSectionGroup3ContentTypeLambda(
    private val contentType: (Video) -> Any?,
    private val items: List<Video>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
