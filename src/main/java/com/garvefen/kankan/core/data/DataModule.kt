/*
 * Builds the whole data layer in one call. It takes the application context, creates the settings,
 * history and favorites repositories, a shared token provider and the video source, then passes
 * them to DataLayer together with a supervisor scope on the IO dispatcher. The video source gets a
 * lambda that reads the provider's current token rather than a fixed token value.
 */
package com.garvefen.kankan.core.data

import android.content.Context
import com.garvefen.kankan.core.data.local.FavoriteRepositoryImpl
import com.garvefen.kankan.core.data.local.HistoryRepositoryImpl
import com.garvefen.kankan.core.data.local.SettingsRepositoryImpl
import com.garvefen.kankan.core.network.AuthTokenProvider
import com.garvefen.kankan.core.network.EndpointSettings
import com.garvefen.kankan.core.source.hive.HiveSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json

/**
 * data 模块入口：按 app 上下文与必要依赖装配全部仓库实现，返回单一句柄 [DataLayer]。
 *
 * @see DataLayer
 */
object DataModule {

    /** 视频接口基址的设置键；为空时由 HiveSource 自行发现基址。 */
    const val KEY_API_BASE = "hive_api_base"

    /**
     * @param context 任意 Context，内部取 applicationContext 作为 store 与 API 的来源。
     * @param json 序列化器实例。
     */
    fun create(context: Context, json: Json): DataLayer {
        // Every store and the source are built from the application context, so none of them keeps
        // a reference to the caller's shorter-lived context.
        val appContext = context.applicationContext
        // 长生命周期独占作用域：由 DataLayer.close() 取消。
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val settings = SettingsRepositoryImpl(appContext, json)
        val history = HistoryRepositoryImpl(appContext, json)
        val favorites = FavoriteRepositoryImpl(appContext, json)
        // 点播源从同一 AuthTokenProvider 读取当前令牌，登录后一并生效。
        val authTokens = AuthTokenProvider()
        // The base override is read once, here, so a later change to KEY_API_BASE takes effect
        // only on the next create call.
        val hiveSource = HiveSource(
            appContext, json, { authTokens.current() },
            baseOverride = EndpointSettings(appContext).get(KEY_API_BASE, ""),
        )
        // vod is taken from the same HiveSource instance that is exposed as hive, so both
        // properties share one source.
        return DataLayer(
            vod = hiveSource.vod,
            history = history,
            favorites = favorites,
            settings = settings,
            authTokens = authTokens,
            hive = hiveSource,
            scope = scope,
        )
    }
}
