/*
 * Lists the two icon fonts a glyph's code point can come from.
 */
package com.garvefen.kankan.ui.icons

enum class IconFont {
    IONICONS,
    MDI,
}
