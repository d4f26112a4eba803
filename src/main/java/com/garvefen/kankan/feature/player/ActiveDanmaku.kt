package com.garvefen.kankan.feature.player

import androidx.compose.ui.text.TextLayoutResult

import com.garvefen.kankan.core.danmaku.DanmakuItem
import com.garvefen.kankan.core.danmaku.DanmakuMode

/** A danmaku currently on screen. */
internal class ActiveDanmaku(
    val item: DanmakuItem,
    val layout: TextLayoutResult,
    val mode: DanmakuMode,
    val track: Int,
    val startMs: Long,
    val endMs: Long,
    /** Text width in px, captured at spawn. */
    val textWidth: Float,
)
