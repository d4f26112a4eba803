/*
 * Immutable snapshot of login and sync status; the getters derive UI values from user first, then
 * from session.
 */
package com.garvefen.kankan.core.domain

/**
 * 当前账号与同步的运行时状态，由 [AccountRepository.state] 暴露、驱动 UI。
 *
 * [session] 非空即视为已登录；[user] 为上次拉取的资料。
 */
data class AccountState(
    val session: AccountSession? = null,
    val user: AccountUser? = null,
    val syncing: Boolean = false,
    /** 最近一次成功同步的时间戳；0 表示从未同步。 */
    val lastSyncAtMs: Long = 0L,
    /** 最近一次同步的错误，空表示无错误。 */
    val lastError: String? = null,
) {
    val loggedIn: Boolean get() = session != null
    /**
     * Any non-null user wins, even with blank names; otherwise the session username is used, else
     * an empty string.
     */
    val displayName: String get() = user?.displayName ?: session?.username.orEmpty()
    val accountId: String get() = user?.accountId ?: session?.username.orEmpty()
}
