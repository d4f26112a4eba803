/*
 * On dispose, shows the system bars again; a null controller does nothing, and runCatching
 * swallows any exception the show call throws.
 */
package com.garvefen.kankan.tv.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class ShowSystemBarsOnDispose(
    private val controller: WindowInsetsControllerCompat?
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { controller?.show(WindowInsetsCompat.Type.systemBars()) }
    }
}
