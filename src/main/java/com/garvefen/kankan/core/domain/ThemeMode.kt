/*
 * Lists the light, dark and system colour modes.
 */
package com.garvefen.kankan.core.domain

/** 深浅色模式。 */
enum class ThemeMode {
    LIGHT,
    DARK,
    SYSTEM;

    companion object {
        /**
         * Matches names case-insensitively; a null or unknown key yields LIGHT.
         */
        fun fromKey(key: String?): ThemeMode =
            entries.firstOrNull { it.name.equals(key, ignoreCase = true) } ?: LIGHT
    }
}
