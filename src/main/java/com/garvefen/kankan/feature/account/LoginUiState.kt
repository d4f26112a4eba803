/*
 * Immutable snapshot of the login or register form, its progress, error and current account, with
 * derived login status and submit availability.
 */
package com.garvefen.kankan.feature.account

import com.garvefen.kankan.core.domain.AccountState

/** UI state for the account/login screen. */
data class LoginUiState(
    val tab: LoginTab = LoginTab.LOGIN,
    val username: String = "",
    val password: String = "",
    val confirm: String = "",
    val passwordVisible: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    /** set true once a login succeeds */
    val loginSucceeded: Boolean = false,
    val account: AccountState = AccountState(),
) {
    /**
     * Reads the account's own flag, not loginSucceeded.
     */
    val loggedIn: Boolean get() = account.loggedIn
    /**
     * Blank or whitespace-only input, or an in-flight request, disables submit; confirm is not
     * checked here.
     */
    val submitEnabled: Boolean get() = !loading && username.isNotBlank() && password.isNotBlank()
}
