/*
 * Holds the single dark-mode flag that every Xjk color getter reads.
 */
package com.garvefen.kankan.ui.theme

/**
 * 色板全局深色标志容器。`volatile` 保证跨线程可见性。
 */
object XjkPaletteState {
    @Volatile
    var dark: Boolean = false
}
