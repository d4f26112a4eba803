package com.garvefen.kankan.core.domain

import kotlinx.coroutines.flow.StateFlow

/**
 * 个人账号仓库。登录/注册/注销 + 本地观看记录 / 收藏的云同步。
 *
 * 失败语义：登录、注册、拉取、改密与上传失败时抛 [com.garvefen.kankan.core.domain.AccountException]。
 */
interface AccountRepository {

    /** 当前账号状态。 */
    val state: StateFlow<AccountState>

    /** 从本地缓存还原会话与上次的用户资料。 */
    suspend fun restore()

    /** 登录。成功后写入会话与用户资料。 */
    @Throws(AccountException::class)
    suspend fun login(username: String, password: String): AccountUser

    /** 注册。成功后写入会话。 */
    @Throws(AccountException::class)
    suspend fun register(username: String, password: String): AccountUser

    /** 注销并清除本地账号数据。 */
    suspend fun logout()

    /** 拉取最新账号信息，刷新 [AccountUser]。 */
    @Throws(AccountException::class)
    suspend fun fetch(): AccountUser

    /** 修改密码。 */
    @Throws(AccountException::class)
    suspend fun changePassword(newPassword: String)

    /**
     * 把观看记录与收藏上传到云端。
     *
     * @param history 待上传的观看记录；`null` 表示同步全部本地记录，传子集则只上传给定条目。
     * @param favorites 待上传的收藏；`null` 表示同步全部本地收藏，传子集则只上传给定条目。
     * @return 成功上传的条目数。
     */
    @Throws(AccountException::class)
    suspend fun upload(history: List<WatchRecord>? = null, favorites: List<Video>? = null): Long

    /**
     * 拉取云端数据并合并到本地。
     * @return 本次写入本地的条目数。
     */
    suspend fun syncNow(): Long
}
