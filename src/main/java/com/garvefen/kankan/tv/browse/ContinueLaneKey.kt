/*
 * Turns an index into a key by looking up that ContinueWatching item and passing both to key.
 */
package com.garvefen.kankan.tv.browse

import com.garvefen.kankan.core.domain.ContinueWatching

private class ContinueLaneKey(
    private val items: List<ContinueWatching>,
    private val key: (index: Int, item: ContinueWatching) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
