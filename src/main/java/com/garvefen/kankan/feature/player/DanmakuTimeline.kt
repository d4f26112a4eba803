package com.garvefen.kankan.feature.player

import com.garvefen.kankan.core.danmaku.DanmakuItem
import com.garvefen.kankan.core.danmaku.withOffset

/**
 * An immutable danmaku timeline with the danmaku offset baked in, sorted by time, so the
 * per-frame engine only binary-searches and walks a cursor.
 */
internal class DanmakuTimeline(items: List<DanmakuItem>, offsetMs: Long) {
    val items: List<DanmakuItem> =
        items.asSequence()
            .filter { it.text.isNotBlank() }
            .map { it.withOffset(offsetMs) }
            .sortedBy { it.timeMs }
            .toList()
    /**
     * This is a primitive copy of the times, so the binary search avoids boxing.
     */
    val timeMs = LongArray(this.items.size) { this.items[it].timeMs }

    val size: Int get() = items.size

    /** Index of the first item whose time is >= [target]. */
    fun indexAtOrAfter(target: Long): Int {
        var lo = 0
        var hi = timeMs.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (timeMs[mid] < target) lo = mid + 1 else hi = mid
        }
        // Returns size when every time is below target, and 0 for an empty timeline.
        return lo
    }
}
