/*
 * Bundles a list of danmaku items with the name of their source, which defaults to a fixed label.
 */
package com.garvefen.kankan.core.source.hive

import com.garvefen.kankan.core.danmaku.DanmakuItem

data class ThirdPartyResult(
    val items: List<DanmakuItem>,
    val sourceName: String = "第三方弹幕",
)
