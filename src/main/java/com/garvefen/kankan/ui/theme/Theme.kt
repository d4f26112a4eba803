/*
 * Maps the Xjk semantic colors onto Material3 color roles and provides the app theme. XjkTheme
 * first writes the dark flag into XjkPaletteState, then builds a scheme. Each scheme function
 * reads the Xjk getters when it is called, so this order decides whether light or dark values are
 * copied into it.
 */
package com.garvefen.kankan.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// --- M3 色彩方案：把 Xjk.* 语义色映射到 Material3 ColorRole ----------------------

private fun lightScheme() = lightColorScheme(
    primary = Xjk.brand,
    onPrimary = Xjk.textOnBrand,
    primaryContainer = Xjk.brandSoft,
    onPrimaryContainer = Xjk.brandDark,
    secondary = Xjk.brand,
    onSecondary = Xjk.textOnBrand,
    background = Xjk.bg,
    onBackground = Xjk.textPrimary,
    surface = Xjk.bg,
    onSurface = Xjk.textPrimary,
    surfaceVariant = Xjk.surface,
    onSurfaceVariant = Xjk.textSecondary,
    error = Xjk.error,
    outline = Xjk.divider,
    outlineVariant = Xjk.divider,
)

/**
 * Unlike the light scheme, surface uses Xjk.surface, surfaceVariant uses Xjk.surfaceAlt, and
 * onPrimary/onSecondary are a fixed color instead of textOnBrand.
 */
private fun darkScheme() = darkColorScheme(
    primary = Xjk.brand,
    onPrimary = Color(0xFF06251D),
    primaryContainer = Xjk.brandSoft,
    onPrimaryContainer = Xjk.brandDark,
    secondary = Xjk.brand,
    onSecondary = Color(0xFF06251D),
    background = Xjk.bg,
    onBackground = Xjk.textPrimary,
    surface = Xjk.surface,
    onSurface = Xjk.textPrimary,
    surfaceVariant = Xjk.surfaceAlt,
    onSurfaceVariant = Xjk.textSecondary,
    error = Xjk.error,
    outline = Xjk.divider,
    outlineVariant = Xjk.divider,
)

/**
 * 应用级主题。
 */
@Composable
fun XjkTheme(
    /**
     * false = 浅色主题（默认）。
     */
    darkTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    // 同步给 Xjk.* 用
    XjkPaletteState.dark = darkTheme
    // The chosen scheme is rebuilt on each recomposition of XjkTheme and is not remembered.
    MaterialTheme(
        colorScheme = if (darkTheme) darkScheme() else lightScheme(),
        typography = XjkTypography,
        content = content,
    )
}
