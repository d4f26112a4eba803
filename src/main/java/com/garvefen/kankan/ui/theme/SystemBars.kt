/*
 * Sets whether status and navigation bar icons use the light-appearance style, finding the host
 * Activity by unwrapping the composition's Context.
 */
package com.garvefen.kankan.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowInsetsControllerCompat

/**
 * 同步系统栏图标深浅。
 */
@Composable
fun SystemBarAppearance(
    lightStatusBars: Boolean,
    lightNavigationBars: Boolean = lightStatusBars,
    key: Any = Unit,
) {
    // Returns and applies nothing when no Activity is in the Context chain.
    val activity = findHostActivity(LocalContext.current) ?: return
    // Re-applied when the activity, key or either flag changes; dispose restores nothing, so the
    // last applied appearance remains.
    DisposableEffect(activity, key, lightStatusBars, lightNavigationBars) {
        val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        controller.isAppearanceLightStatusBars = lightStatusBars
        controller.isAppearanceLightNavigationBars = lightNavigationBars
        onDispose {}
    }
}

private fun findHostActivity(context: Context): Activity? {
    var current = context
    // Follows baseContext links until an Activity is found or a non-wrapper Context ends the
    // chain.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
