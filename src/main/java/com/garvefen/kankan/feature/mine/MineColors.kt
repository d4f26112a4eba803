/*
 * Provides the Mine page palette as soft and accent colour pairs per hue. Each getter picks its
 * dark or light ARGB literal from Xjk.isDark on every read, so composables reading these
 * properties follow the current mode without holding extra state.
 */
package com.garvefen.kankan.feature.mine

import androidx.compose.ui.graphics.Color
import com.garvefen.kankan.ui.theme.Xjk

/**
 * 「我的」页动态配色。
 *
 * 饱和强调色 + 对应柔和浅底，随 [Xjk.isDark] 切换。
 * 本对象无状态——每次读取都按当前深浅色重算，故切换深浅色后自动生效。
 */
internal object MineColors {
    /**
     * This is a getter rather than a stored val, so the mode is never captured when the object
     * initializes.
     */
    private val dark get() = Xjk.isDark

    /** 蓝。 */
    val blueSoft: Color get() = if (dark) Color(0xFF20344D) else Color(0xFFDCE8FA)
    /**
     * In each pair the first literal is the dark value and the second is the light one.
     */
    val blue: Color get() = if (dark) Color(0xFF6FA8FF) else Color(0xFF3D7BD6)

    /** 粉。 */
    val pinkSoft: Color get() = if (dark) Color(0xFF43242B) else Color(0xFFFFDDE2)
    val pink: Color get() = if (dark) Color(0xFFFF8A92) else Color(0xFFEF5B63)

    /** 绿。 */
    val greenSoft: Color get() = if (dark) Color(0xFF1F3A31) else Color(0xFFD3F0E4)
    val green: Color get() = if (dark) Color(0xFF4AD8AE) else Color(0xFF1CAE82)

    /** 紫。 */
    val purpleSoft: Color get() = if (dark) Color(0xFF322846) else Color(0xFFE7DEFB)
    val purple: Color get() = if (dark) Color(0xFFB79CFF) else Color(0xFF7B5CD6)

    /** 暖橙。 */
    val amberSoft: Color get() = if (dark) Color(0xFF3A2E1B) else Color(0xFFFFEBD2)
    val amber: Color get() = if (dark) Color(0xFFF0B65A) else Color(0xFFD58A2B)

    /** 青。 */
    val cyanSoft: Color get() = if (dark) Color(0xFF1F3340) else Color(0xFFD9EDF5)
    val cyan: Color get() = if (dark) Color(0xFF6FC7E0) else Color(0xFF2C8CAD)
}
