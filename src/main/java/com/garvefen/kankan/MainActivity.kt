/*
 * Sets up the app's single activity: it makes both system bars transparent edge-to-edge, then
 * chooses a TV or phone Compose root from the device's UI mode. For phones, it works out light or
 * dark from the saved settings. The shared container comes from the application object, whose
 * onCreate runs before any activity is created. Each resume also notifies the container's update
 * component.
 */
package com.garvefen.kankan

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.rememberNavController
import com.garvefen.kankan.core.domain.AppSettings
import com.garvefen.kankan.core.domain.ThemeMode
import com.garvefen.kankan.tv.TvAppRoot
import com.garvefen.kankan.ui.AppRoot
import com.garvefen.kankan.ui.theme.XjkTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Transparent colours for both bars in light and dark mode let content draw behind them,
        // and this is set before any content is attached.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(Color.Transparent.toArgb(), Color.Transparent.toArgb()),
            navigationBarStyle = SystemBarStyle.auto(Color.Transparent.toArgb(), Color.Transparent.toArgb()),
        )
        super.onCreate(savedInstanceState)
        val container = (application as XjkApp).container
        // A TV (Leanback launcher, UI mode television) gets the D-pad UI.
        val isTv = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
        setContent {
            // This is remembered above key(darkTheme), so switching themes rebuilds the themed
            // tree but keeps the same controller and its back stack.
            val navController = rememberNavController()
            // The TV root returns early and never reads settings or applies XjkTheme, and isTv is
            // fixed for the life of this activity instance.
            if (isTv) return@setContent TvAppRoot(container, navController)
            // AppSettings() is shown until the first stored value arrives, and collection pauses
            // while the activity is below STARTED.
            val settings by container.settings.settings.collectAsStateWithLifecycle(AppSettings())
            val systemDark = isSystemInDarkTheme()
            // For example, SYSTEM on a device in dark mode yields true, while LIGHT yields false
            // whatever the system says.
            val darkTheme = when (settings.themeMode) {
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
                ThemeMode.SYSTEM -> systemDark
            }

            // Rebuild the themed tree whenever the dark/light choice changes.
            key(darkTheme) {
                XjkTheme(darkTheme = darkTheme) {
                    AppRoot(container = container, navController = navController, darkTheme = darkTheme)
                }
            }
        }
    }

    /**
     * This runs on every return to the foreground, including the first one right after onCreate.
     */
    override fun onResume() {
        super.onResume()
        (application as XjkApp).container.update.onAppResumed()
    }
}
