package com.garvefen.kankan.feature.mine

/** 选择弹框的一行：显示文字、取值、选中回调 */
internal data class ChoiceOption<T>(
    val label: String,
    val value: T,
    val onSelect: () -> Unit
)
