/*
 * Stores the long-press playback speed in a private SharedPreferences file. It falls back to 2.0
 * when nothing has been saved.
 */
package com.garvefen.kankan.core.player

import android.content.Context
import android.content.SharedPreferences

/**
 * 播放器行为偏好：可调长按倍速。
 * 基于 `SharedPreferences` 存储。
 */
class PlayerPrefs(context: Context) {
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("xjk_player_prefs", Context.MODE_PRIVATE)

    /** 长按加速播放倍速；默认 2.0。 */
    var longPressSpeed: Float
        get() = sp.getFloat(KEY_LONG_PRESS_SPEED, 2.0f)
        set(value) {
            // apply writes to disk in the background, but the getter sees the new value right
            // away.
            sp.edit().putFloat(KEY_LONG_PRESS_SPEED, value).apply()
        }

    private companion object {
        const val KEY_LONG_PRESS_SPEED = "long_press_speed"
    }
}
