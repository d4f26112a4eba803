package com.garvefen.kankan.core.data.account

import com.garvefen.kankan.core.domain.AccountUser

/** 账号登录态。 */
internal data class StoredAccount(
    val token: String,
    val user: AccountUser,
    val username: String,
    /** 上次成功同步的时间（毫秒）。 */
    val lastSyncAtMs: Long,
)
