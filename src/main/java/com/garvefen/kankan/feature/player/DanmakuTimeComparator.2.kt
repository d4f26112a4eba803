package com.garvefen.kankan.feature.player

import com.garvefen.kankan.core.danmaku.DanmakuItem

/** 按出现时间升序。 */
private class DanmakuTimeComparator : Comparator<DanmakuItem> {
    /**
     * Items with equal times compare as 0, so their relative order depends on the sort used.
     */
    override fun compare(a: DanmakuItem, b: DanmakuItem): Int =
        a.timeMs.compareTo(b.timeMs)
}
