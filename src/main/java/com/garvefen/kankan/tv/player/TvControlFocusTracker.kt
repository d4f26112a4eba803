/*
 * Holds the focused control key in Compose state; a blur clears it only if that key is still the
 * one recorded, so a late blur never erases newer focus.
 */
package com.garvefen.kankan.tv.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 播放器控制层的焦点记忆：持有当前获得焦点的按钮 key。
 */
class TvControlFocusTracker {

    private val focused = mutableStateOf<String?>(null)
    val focusedKey: String? get() = focused.value

    /** 获焦时记录 [key]；失焦时仅当记录的正是 [key] 才清空。 */
    fun onFocusChanged(key: String, isFocused: Boolean) {
        if (isFocused) focused.value = key else if (focused.value == key) focused.value = null
    }

    /** 清空记录的焦点。 */
    fun clear() { focused.value = null }
}
