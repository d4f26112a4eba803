package com.garvefen.kankan.core.domain

/** 账号资料（登录/注册/拉取后由仓库填充）。所有字段均有缺省值。 */
data class AccountUser(
    val userId: Long = 0L,
    val username: String = "",
    val nickname: String = "",
    val avatarId: String? = null,
    /** VIP 到期时间，空表示无 VIP。 */
    val vipExpiredAt: String = "",
) {
    /** UI 展示用名称：优先昵称，回退用户名。 */
    val displayName: String get() = nickname.ifBlank { username }
    /** UI 账号标识：优先用户名，回退 id。 */
    val accountId: String get() = username.ifBlank { userId.toString() }
}
