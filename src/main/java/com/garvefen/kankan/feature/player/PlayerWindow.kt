/*
 * Applies window-level side effects for the player screen and offers small helpers for the window
 * and the device. The two composables first find the hosting Activity and do nothing without one.
 * They then use DisposableEffect to set orientation, system bars and the keep-screen-on flag, and
 * to undo those changes when they leave composition. The plain functions read and write brightness
 * and music volume as fractions from 0 to 1, enter picture-in-picture, and start or stop
 * PlaybackService, swallowing exceptions from the platform calls.
 */
package com.garvefen.kankan.feature.player

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.Build
import android.provider.Settings
import android.util.Rational
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.garvefen.kankan.core.player.PlaybackService
import kotlin.math.roundToInt

/**
 * Compose 播放页使用的窗口级副作用：横竖屏和全屏沉浸式控制。
 */
@Composable
internal fun PlayerFullscreenEffect(fullscreen: Boolean, portrait: Boolean) {
    // Without a hosting Activity the whole effect is skipped, so orientation and system bars are
    // left untouched.
    val activity = LocalContext.current.findActivity() ?: return
    DisposableEffect(fullscreen, portrait, activity) {
        val window = activity.window
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // Bars are hidden only when fullscreen in landscape; fullscreen=true with portrait=true
        // locks portrait orientation but keeps the bars visible.
        val immersive = fullscreen && !portrait
        activity.requestedOrientation = when {
            portrait -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            fullscreen -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        if (immersive) {
            // Lets content lay out in the area under the system bars while they are hidden.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // An edge swipe shows the bars for a moment, and then they hide again.
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
        // When the keys change, this runs before the next effect body, so the bars are shown and
        // then possibly hidden again.
        onDispose {
            // 沉浸态结束时把系统栏显示回来
            if (immersive) {
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // Keyed only on the activity, so this runs when the player leaves composition and restores
    // default orientation and visible bars, whatever the last state was.
    DisposableEffect(activity) {
        onDispose {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            WindowInsetsControllerCompat(activity.window, activity.window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }
}

@Composable
internal fun PlayerKeepScreenOn(keepOn: Boolean) {
    val activity = LocalContext.current.findActivity() ?: return
    DisposableEffect(keepOn, activity) {
        val window = activity.window
        if (keepOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Clearing on dispose keeps the flag from outliving the player.
        onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
}

internal fun Context.findActivity(): Activity? {
    var current: Context? = this
    // Unwraps baseContext layers until an Activity is found; a context chain with no Activity
    // gives null.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

internal fun enterPip(activity: Activity): Boolean {
    // The picture-in-picture API needs API 26; below that, and when the call throws, the result is
    // false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
    return runCatching {
        activity.enterPictureInPictureMode(
            PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build(),
        )
    }.getOrDefault(false)
}

internal fun Activity.isInPipMode(): Boolean = isInPictureInPictureMode

internal fun readBrightness(activity: Activity?): Float {
    if (activity == null) return 0.5f
    // A negative value means the window has no brightness override, so the system setting is read
    // instead.
    val windowBrightness = activity.window.attributes.screenBrightness
    if (windowBrightness >= 0f) return windowBrightness.coerceIn(0f, 1f)
    return runCatching {
        (Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255f).coerceIn(0f, 1f)
    }.getOrDefault(0.5f)
}

internal fun setBrightness(activity: Activity?, value: Float) {
    if (activity == null) return
    val attributes = activity.window.attributes
    // The attributes must be assigned back for the change to take effect; a request of 0 still
    // sets 0.01.
    attributes.screenBrightness = value.coerceIn(0.01f, 1f)
    activity.window.attributes = attributes
}

internal fun readVolume(context: Context): Float {
    val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return 0.5f
    // The floor of 1 avoids dividing by zero when the reported maximum is 0.
    val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    return audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max
}

internal fun setVolume(context: Context, value: Float) {
    val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
    val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    // Example: with max 15 and value 0.5, 7.5 rounds to 8; flag 0 shows no volume UI.
    val target = (value.coerceIn(0f, 1f) * max).roundToInt().coerceIn(0, max)
    runCatching { audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0) }
}

internal fun startPlaybackService(context: Context) {
    // Exceptions from starting or stopping the service are swallowed, so callers get no failure
    // signal.
    runCatching { context.startService(Intent(context, PlaybackService::class.java)) }
}

internal fun stopPlaybackService(context: Context) {
    runCatching { context.stopService(Intent(context, PlaybackService::class.java)) }
}

internal fun Context.isLandscape(): Boolean =
    resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
