package com.garvefen.kankan.ui.components

import com.garvefen.kankan.ui.icons.IconGlyph

/** 媒体操作面板的一项。 */
data class MediaAction(
    val icon: IconGlyph,
    val label: String,
    val selected: Boolean = false,
    /** 是否启用。 */
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
