package com.garvefen.kankan.feature.player

import com.garvefen.kankan.core.danmaku.DanmakuItem

/**
 * 按出现时间升序。
 *
 * Ascending by timeMs; equal times return 0, keeping their order in stable sorts.
 */
class DanmakuTimeComparator : Comparator<DanmakuItem> {

    override fun compare(a: DanmakuItem, b: DanmakuItem): Int = compareValues(a.timeMs, b.timeMs)
}
