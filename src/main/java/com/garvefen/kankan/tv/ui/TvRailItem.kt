package com.garvefen.kankan.tv.ui

import com.garvefen.kankan.ui.icons.IconGlyph

/** 左侧导航项 */
data class TvRailItem(
    val route: String,
    val label: String,
    val icon: IconGlyph,
    val categoryId: Int? = null,
)
