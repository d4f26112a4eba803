/*
 * Supplies semantic colors whose getters read a shared global flag on every access, so each value
 * switches between a light and a dark set with no parameter passed. XjkTheme writes the flag into
 * XjkPaletteState before building its color scheme. Any read made before that, or with the
 * default, gets the light set.
 */
package com.garvefen.kankan.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Read fresh on every getter call rather than cached, so each Xjk access reflects the last value
 * XjkTheme wrote.
 */
private val dark: Boolean get() = XjkPaletteState.dark

// --- Xjk 语义色（跟随 light/dark 自动翻转）-------------------------------------
//
// XjkPaletteState.dark 由 XjkTheme() 写入；默认 false 即浅色。
object Xjk {
    /** 页面底层背景 */
    val bg: Color get() = if (dark) Color(0xFF12110E) else Color(0xFFFAF9F6)
    val surface: Color get() = if (dark) Color(0xFF1C1B18) else Color(0xFFFFFFFF)
    val surfaceAlt: Color get() = if (dark) Color(0xFF262421) else Color(0xFFF1F0EB)
    val surfaceHigh: Color get() = if (dark) Color(0xFF302E2A) else Color(0xFFE9E7E0)

    val textPrimary: Color get() = if (dark) Color(0xFFF4F2EE) else Color(0xFF1F1C1A)
    val textSecondary: Color get() = if (dark) Color(0xFFA8A49A) else Color(0xFF717B76)
    val textTertiary: Color get() = if (dark) Color(0xFFA8A49A) else Color(0xFF9297A1)
    val textOnBrand: Color get() = if (dark) Color(0xFF12110E) else Color(0xFFFFFFFF)

    val brand: Color get() = if (dark) Color(0xFF72B79E) else Color(0xFF23584B)
    val brandSoft: Color get() = if (dark) Color(0xFF254038) else Color(0xFFDDEAE1)
    val onBrandSoft: Color get() = if (dark) Color(0xFFF4F2EE) else Color(0xFF14382D)
    /**
     * Fixed in both modes; both Material schemes use it for onPrimaryContainer.
     */
    val brandDark: Color get() = Color(0xFF23584B)

    val accent: Color get() = if (dark) Color(0xFFEFA85B) else Color(0xFFD9862E)
    val accentSoft: Color get() = if (dark) Color(0xFF3A2A1A) else Color(0xFFF9E7D2)

    val divider: Color get() = if (dark) Color(0xFF35332E) else Color(0xFFEAE8E2)
    val outline: Color get() = if (dark) Color(0xFF454139) else Color(0xFFDBD8D0)

    val success: Color get() = if (dark) Color(0xFF7FB88F) else Color(0xFF2E6B47)
    val error: Color get() = if (dark) Color(0xFFEE8A8A) else Color(0xFFC4453B)
    val warning: Color get() = if (dark) Color(0xFFE8AE6A) else Color(0xFFD9862E)
    /**
     * Delegates to the brand getter, so it flips along with brand.
     */
    val info: Color get() = brand
}

/**
 * XjkTheme 的深色旁路。
 *
 * XjkTheme 入参写入此 var；Xjk.* 通过它判定。
 */
internal object XjkPaletteState {
    /**
     * A plain var, not Compose state, so writing it does not by itself recompose readers; it is
     * process-wide, so the latest XjkTheme call wins.
     */
    var dark: Boolean = false
}
