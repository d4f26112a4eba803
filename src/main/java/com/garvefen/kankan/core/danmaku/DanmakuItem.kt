package com.garvefen.kankan.core.danmaku

/** 一条弹幕。 */
data class DanmakuItem(
    val timeMs: Long,
    val text: String,
    val colorArgb: Int,
    val mode: DanmakuMode,
    val sizeSp: Float,
    /** 是否为本地弹幕。 */
    val isLocal: Boolean = false,
)
