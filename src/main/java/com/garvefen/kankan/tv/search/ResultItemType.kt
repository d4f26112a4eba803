/*
 * Gives every index of a fixed video list a null content type.
 */
package com.garvefen.kankan.tv.search

import com.garvefen.kankan.core.domain.Video

private class ResultItemType(
    private val items: List<Video>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
