/*
 * Immutable snapshot for the settings screen: stored settings, account state, cache size, dialog
 * visibility flags, source-check results and an optional message. By default the cache reads as
 * still calculating with zero bytes, and every dialog is closed.
 */
package com.garvefen.kankan.feature.mine

import com.garvefen.kankan.core.domain.AccountState
import com.garvefen.kankan.core.domain.AppSettings

/** 聚合后的状态：配置 + 登录态 + 本地计算出来的缓存/弹窗/提示状态。 */
data class SettingsUiState(
    val settings: AppSettings = AppSettings(),
    val versionName: String = "",
    val cacheBytes: Long = 0,
    val cacheCalculating: Boolean = true,
    val account: AccountState = AccountState(),
    val diskCacheDialog: Boolean = false,
    val preloadDialog: Boolean = false,
    val themeDialog: Boolean = false,
    val changePasswordDialog: Boolean = false,
    val logoutDialog: Boolean = false,
    val sourceDialog: Boolean = false,
    val sourceChecking: Boolean = false,
    val sourceBaseUrl: String = "",
    val sourceSummary: String = "",
    val sourceDetail: String = "",
    val message: String? = null,
) {
    /**
     * Derived from account rather than stored, so it cannot disagree with the account state held
     * in the same snapshot.
     */
    val loggedIn: Boolean get() = account.loggedIn
}
