/*
 * Maps each settings dialog to its own boolean flag in SettingsUiState.
 */
package com.garvefen.kankan.feature.mine

/**
 * 设置页的各个对话框; [set] 返回打开或关闭对应对话框后的状态.
 */
internal enum class SettingDialog {
    DISK_CACHE, PRELOAD, THEME, CHANGE_PASSWORD, LOGOUT;

    /**
     * Returns a copy with only this dialog's flag changed, so other open dialogs stay open.
     */
    fun set(state: SettingsUiState, open: Boolean): SettingsUiState = when (this) {
        DISK_CACHE -> state.copy(diskCacheDialog = open)
        PRELOAD -> state.copy(preloadDialog = open)
        THEME -> state.copy(themeDialog = open)
        CHANGE_PASSWORD -> state.copy(changePasswordDialog = open)
        LOGOUT -> state.copy(logoutDialog = open)
    }
}
