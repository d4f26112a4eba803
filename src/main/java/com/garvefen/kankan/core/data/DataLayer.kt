package com.garvefen.kankan.core.data

import com.garvefen.kankan.core.domain.FavoriteRepository
import com.garvefen.kankan.core.domain.HistoryRepository
import com.garvefen.kankan.core.domain.SettingsRepository
import com.garvefen.kankan.core.domain.VodRepository
import com.garvefen.kankan.core.network.AuthTokenProvider
import com.garvefen.kankan.core.source.hive.HiveSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * 数据层（data 层）对外的单一句柄。聚合各仓库实现，
 * 并持有其生命周期（[close] 取消内部协程作用域）。
 *
 * @property vod 点播数据
 * @property history 观看历史
 * @property favorites 收藏
 * @property settings 用户设置
 * @property authTokens 登录令牌的提供方
 * @property hive 黑曜石网络源
 */
class DataLayer(
    val vod: VodRepository,
    val history: HistoryRepository,
    val favorites: FavoriteRepository,
    val settings: SettingsRepository,
    val authTokens: AuthTokenProvider,
    val hive: HiveSource,
    private val scope: CoroutineScope,
) {
    /**
     * 释放全部后台工作：取消 DataLayer 作用域。
     */
    fun close() {
        // Cancelling needs a Job in the scope's context, otherwise this throws; a second call has
        // no further effect, and nothing launched afterwards in the scope runs.
        scope.cancel()
    }
}
