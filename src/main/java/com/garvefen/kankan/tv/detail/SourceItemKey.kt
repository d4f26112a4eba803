/*
 * Builds item keys from both the list index and the source stored at it.
 */
package com.garvefen.kankan.tv.detail

import com.garvefen.kankan.core.domain.PlaySource

class SourceItemKey(
    private val key: (index: Int, item: PlaySource) -> Any,
    private val items: List<PlaySource>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
