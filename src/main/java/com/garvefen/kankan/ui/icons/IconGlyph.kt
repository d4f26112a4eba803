/*
 * Pairs a code point with its icon font, giving the string to draw and the Compose font family to
 * draw it in.
 */
package com.garvefen.kankan.ui.icons

import androidx.compose.ui.text.font.FontFamily

data class IconGlyph(
    val codePoint: Int,
    val font: IconFont,
) {
    /**
     * Character.toChars gives two chars for code points above U+FFFF, so this string may have
     * length two.
     */
    val text: String
        get() = String(Character.toChars(codePoint))

    val family: FontFamily
        get() = when (font) {
            IconFont.IONICONS -> IoniconsFamily
            IconFont.MDI -> MdiFamily
        }
}
