package com.garvefen.kankan.core.domain

/**
 * 个人账号的登录会话：token + 截止时间。
 */
data class AccountSession(
    val token: String,
    val userId: Long = 0L,
    val username: String = "",
    val expiresAtMs: Long = 0L,
) {
    /** 截止时间为 0 表示不过期。 */
    fun isExpired(nowMs: Long = System.currentTimeMillis()): Boolean = expiresAtMs > 0L && nowMs >= expiresAtMs
}
