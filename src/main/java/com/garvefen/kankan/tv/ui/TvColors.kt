package com.garvefen.kankan.tv.ui

import androidx.compose.ui.graphics.Color

/** TV 深色高对比配色 */
object TvColors {
    val bg = Color(0xFF0B0F0D)
    val bgSoft = Color(0xFF101613)
    val panel = Color(0xFF151C19)
    val panelHigh = Color(0xFF1C2521)
    val line = Color(0xFF2A332F)

    /** 焦点色 */
    val focus = Color(0xFF2FD3A6)
    val focusDark = Color(0xFF06251D)

    val textPrimary = Color(0xFFF0F5F2)
    val textSecondary = Color(0xFFA8B5B0)
    val textTertiary = Color(0xFF7D8A84)

    val playerBg = Color(0xFF000000)
    /**
     * Progress bar shares the focus color, so changing focus recolors progress too.
     */
    val progressActive = focus
    /**
     * Alpha 0x66 is 102/255, about 40% white over the video.
     */
    val progressTrack = Color(0x66FFFFFF)

    val error = Color(0xFFFF6B6B)
    val gold = Color(0xFFF0B65A)
    /**
     * Alpha 0xB3 is 179/255, about 70% black.
     */
    val scrim = Color(0xB3000000)
}
