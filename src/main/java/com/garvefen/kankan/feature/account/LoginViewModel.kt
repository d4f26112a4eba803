/*
 * Drives the login and registration screen: the setters and submit() write to a private
 * MutableStateFlow, and the UI reads only the read-only state. The repository's account state is
 * copied into the UI state for the whole life of the ViewModel. submit() checks the fields, then
 * calls login or register in viewModelScope and writes the outcome into loading, error and
 * loginSucceeded.
 */
package com.garvefen.kankan.feature.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvefen.kankan.core.domain.AccountException
import com.garvefen.kankan.core.domain.AccountRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 登录 / 注册页状态机
 *
 * 所有用户动作通过 public fun 修改私有的 MutableStateFlow，外部只能读取 state。
 */
class LoginViewModel(
    private val account: AccountRepository,
) : ViewModel() {

    /**
     * Starts from the repository's current value, so the first state already holds the account
     * before the collector in init emits.
     */
    private val _state = MutableStateFlow(LoginUiState(account = account.state.value))
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    init {
        // 把 AccountState 的变化 mirror 进 UI state
        viewModelScope.launch {
            account.state.collect { s -> _state.update { it.copy(account = s) } }
        }
    }

    fun setTab(tab: LoginTab) {
        if (_state.value.tab == tab) return
        _state.update { it.copy(tab = tab, error = null) }
    }

    fun setUsername(value: String) {
        // Long input is cut, not rejected: a 30-character paste keeps its first 24 characters.
        // Each edit also clears the shown error.
        _state.update { it.copy(username = value.take(MAX_USERNAME_LENGTH), error = null) }
    }

    fun setPassword(value: String) {
        _state.update { it.copy(password = value.take(MAX_PASSWORD_LENGTH), error = null) }
    }

    fun setConfirm(value: String) {
        _state.update { it.copy(confirm = value.take(MAX_PASSWORD_LENGTH), error = null) }
    }

    fun togglePasswordVisible() {
        _state.update { it.copy(passwordVisible = !it.passwordVisible) }
    }

    fun consumeError() = _state.update { it.copy(error = null) }

    fun submit() {
        val s = _state.value
        // Ignores repeat taps while a request runs; loading itself is only set inside the
        // coroutine launched below.
        if (s.loading) return

        // Only the username is trimmed; the password is used exactly as typed, so spaces count
        // toward its length.
        val u = s.username.trim()

        if (u.isEmpty()) {
            _state.update { it.copy(error = "请输入用户名") }
            return
        }
        if (s.password.isEmpty()) {
            _state.update { it.copy(error = "请输入密码") }
            return
        }
        if (s.tab == LoginTab.REGISTER) {
            if (s.password.length < MIN_PASSWORD_LENGTH) {
                _state.update { it.copy(error = "密码至少 $MIN_PASSWORD_LENGTH 位") }
                return
            }
            if (s.password != s.confirm) {
                _state.update { it.copy(error = "两次输入的密码不一致") }
                return
            }
        }

        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            val result = runCatching {
                // Reads the snapshot s, so edits made while the request runs don't change which
                // call is made or which password is sent.
                if (s.tab == LoginTab.LOGIN) account.login(u, s.password)
                else account.register(u, s.password)
            }
            result.onSuccess {
                _state.update {
                    // Both password fields are wiped on success; the username stays.
                    it.copy(
                        loading = false,
                        password = "",
                        confirm = "",
                        loginSucceeded = true,
                        error = null,
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(loading = false, error = readableMessage(e)) }
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            account.logout()
            // The username is kept; the new account state arrives through the collector started in
            // init.
            _state.update { it.copy(password = "", confirm = "", tab = LoginTab.LOGIN, error = null, loginSucceeded = false) }
        }
    }

    /**
     * An AccountException with a null or blank message gets the generic text; any other exception
     * without a message shows its class name, so an IOException becomes 操作失败：IOException.
     */
    private fun readableMessage(e: Throwable): String = when (e) {
        is AccountException -> e.message?.takeIf { it.isNotBlank() } ?: "操作失败，请稍后重试"
        else -> "操作失败：${e.message ?: e.javaClass.simpleName}"
    }

    private companion object {
        const val MAX_USERNAME_LENGTH = 24
        const val MAX_PASSWORD_LENGTH = 32
        const val MIN_PASSWORD_LENGTH = 6
    }
}
