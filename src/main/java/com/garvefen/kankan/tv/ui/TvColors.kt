package com.garvefen.kankan.tv.ui

import androidx.compose.ui.graphics.Color

/** TV 深色高对比配色 */
object TvColors {
    val Bg = Color(0xFF0B0F0D)
    val BgSoft = Color(0xFF101613)
    val Panel = Color(0xFF151C19)
    val PanelHigh = Color(0xFF1C2521)
    val Line = Color(0xFF2A332F)

    /** 焦点色 */
    val Focus = Color(0xFF2FD3A6)
    val FocusDark = Color(0xFF06251D)

    val TextPrimary = Color(0xFFF0F5F2)
    val TextSecondary = Color(0xFFA8B5B0)
    val TextTertiary = Color(0xFF7D8A84)

    val PlayerBg = Color(0xFF000000)
    /**
     * Progress bar shares the focus color, so changing Focus recolors progress too.
     */
    val ProgressActive = Focus
    /**
     * Alpha 0x66 is 102/255, about 40% white over the video.
     */
    val ProgressTrack = Color(0x66FFFFFF)

    val Error = Color(0xFFFF6B6B)
    val Gold = Color(0xFFF0B65A)
    /**
     * Alpha 0xB3 is 179/255, about 70% black.
     */
    val Scrim = Color(0xB3000000)
}
