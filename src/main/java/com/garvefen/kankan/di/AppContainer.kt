/*
 * Assembles the app-wide object graph by hand. The data layer comes from DataModule and its
 * repositories are re-exposed, while the other services are built here and share one SupervisorJob
 * scope on the IO dispatcher. Kotlin runs property initializers and the init block in the order
 * they appear, so each service can use the ones declared above it. The init block starts a delayed
 * legacy migration and a session restore, and registers the offline-playback resolver.
 * Watch-together gets its own main-thread scope and HTTP client, and close() releases resources
 * and cancels both scopes.
 */
package com.garvefen.kankan.di

import android.content.Context

import com.garvefen.kankan.core.cast.CastController
import com.garvefen.kankan.core.danmaku.DanmakuPrefs
import com.garvefen.kankan.core.danmaku.DanmakuStore
import com.garvefen.kankan.core.data.DataLayer
import com.garvefen.kankan.core.data.DataModule
import com.garvefen.kankan.core.data.LegacyDataMigration
import com.garvefen.kankan.core.data.account.HiveAccountRepository
import com.garvefen.kankan.core.data.local.SearchHistoryStore
import com.garvefen.kankan.core.domain.AccountRepository
import com.garvefen.kankan.core.domain.FavoriteRepository
import com.garvefen.kankan.core.domain.HistoryRepository
import com.garvefen.kankan.core.domain.SettingsRepository
import com.garvefen.kankan.core.domain.VodRepository
import com.garvefen.kankan.core.download.DownloadManager
import com.garvefen.kankan.core.download.DownloadRepository
import com.garvefen.kankan.core.download.DownloadStatus
import com.garvefen.kankan.core.net.NetworkMonitor
import com.garvefen.kankan.core.network.AuthTokenProvider
import com.garvefen.kankan.core.player.OfflineEpisode
import com.garvefen.kankan.core.player.OfflineMedia
import com.garvefen.kankan.core.player.OfflineMediaResolver
import com.garvefen.kankan.core.player.localFileUri
import com.garvefen.kankan.core.player.OfflinePlaybackRegistry
import com.garvefen.kankan.core.source.hive.HiveSource
import com.garvefen.kankan.core.update.UpdateController
import com.garvefen.kankan.core.watchtogether.NicknameStore
import com.garvefen.kankan.core.watchtogether.VideoTogetherApi
import com.garvefen.kankan.core.watchtogether.VideoTogetherSocket
import com.garvefen.kankan.core.watchtogether.WatchTogetherController

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient

/**
 * 手写依赖容器。
 *
 * 数据层由 [DataModule.create] 组装，应用级设置 / 离线下载 / 账号等在此创建。
 * close() 释放数据栈等资源并取消协程作用域。
 */
class AppContainer(val appContext: Context) {

    /**
     * One lenient Json instance is passed to the data layer, stores, downloads, account, update
     * and watch-together API, so these settings apply to all their parsing: unknown keys are
     * ignored, invalid values are coerced to defaults, and absent fields are treated as null.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }

    // 数据栈
    private val data: DataLayer = DataModule.create(appContext, json)

    /**
     * These are the data layer's own instances, exposed unchanged, so callers and the services
     * below share the same repositories.
     */
    val vod: VodRepository = data.vod
    val history: HistoryRepository = data.history
    val favorites: FavoriteRepository = data.favorites
    val settings: SettingsRepository = data.settings
    val hive: HiveSource = data.hive
    val authTokens: AuthTokenProvider = data.authTokens

    // 本地搜索历史
    val searchHistory: SearchHistoryStore = SearchHistoryStore(appContext, json)

    // 应用级协程作用域（SupervisorJob + IO），供下载、网络监听、账号等后台工作
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 网络监听，传给下载管理器
    val network: NetworkMonitor = NetworkMonitor(appContext, settings, appScope)

    // 离线下载
    val downloads: DownloadRepository = DownloadManager(appContext, json, network, settings, scope = appScope)

    // 影巢账号：桥接历史/收藏，令牌经 [AppContainer.authTokens] 提供
    val account: AccountRepository = HiveAccountRepository(
        appContext,
        data.hive.account,
        json,
        data.history,
        data.favorites,
        appScope,
        data.authTokens,
    )

    // 弹幕偏好与存储
    val danmakuPrefs: DanmakuPrefs = DanmakuPrefs(appContext)
    /**
     * Danmaku storage reuses the shared Json, while the preferences above need only the context.
     */
    val danmakuStore: DanmakuStore = DanmakuStore(appContext, json)

    // 一起看昵称
    val nicknameStore: NicknameStore = NicknameStore(appContext)

    /**
     * Runs its background work on appScope, and close() releases it explicitly.
     */
    val cast: CastController = CastController(appContext, settings, appScope)

    // 自更新
    val update: UpdateController = UpdateController(appContext, appScope, json)

    /**
     * This block runs after every property declared above it, so downloads and account already
     * exist here. The watch-together properties below are not yet initialized and must not be used
     * in this block.
     */
    init {
        // 旧版本数据迁移：启动后延时执行；runCatching 吞掉异常，防后台迁移崩溃
        appScope.launch {
            // Waits MIGRATION_DELAY_MS (2000 ms) on the IO scope; if close() cancels appScope
            // during the wait, the migration does not run.
            delay(MIGRATION_DELAY_MS)
            runCatching {
                // Any exception from the migration is captured by runCatching and discarded.
                LegacyDataMigration(appContext, data.history, data.favorites, json).runIfNeeded()
            }
        }
        // 影巢账号会话恢复（非阻塞），异常吞掉
        appScope.launch { runCatching { account.restore() } }

        // 把本地下载任务 id 解析成 [OfflineMedia]，同时带上同一剧已下好的其余集（按集序去重排序）；
        // 没有可用集时只含当前任务
        OfflinePlaybackRegistry.setResolver(object : OfflineMediaResolver {
            // Returns null when the task id is unknown or the task has no local playback file.
            override suspend fun resolve(taskId: String): OfflineMedia? {
                val task = downloads.task(taskId) ?: return null
                val anchor = downloads.localPlaybackForTask(taskId) ?: return null

                // Keeps tasks of the same vodId that are not canceled. Source keys must match only
                // when both are non-blank: for a task with key "a", items with "a" or "" are kept
                // and items with "b" are dropped. Only items with local playback survive, and
                // distinctBy keeps the first item per episode index in tasks order. Example:
                // indexes 3, 1, 3 become [1, 3].
                val seriesItems = downloads.tasks.value.asSequence()
                    .filter { it.vodId == task.vodId && it.status != DownloadStatus.CANCELED }
                    .filter { task.sourceKey.isBlank() || it.sourceKey.isBlank() || it.sourceKey == task.sourceKey }
                    .mapNotNull { item -> downloads.localPlaybackForTask(item.id)?.let { item to it } }
                    .distinctBy { it.first.episodeIndex }
                    .sortedBy { it.first.episodeIndex }
                    .toList()

                // When no sibling qualifies, the list falls back to the requested task alone, with
                // the file already resolved above.
                val episodes = seriesItems.ifEmpty { listOf(task to anchor) }.map { (item, spec) ->
                    OfflineEpisode(
                        index = item.episodeIndex,
                        name = item.displayEpisodeName,
                        uri = localFileUri(spec.url),
                        format = spec.format,
                    )
                }
                // The media-level format comes from the requested task's file, not from the
                // episodes.
                return OfflineMedia(
                    taskId = task.id,
                    title = task.videoTitle,
                    videoId = task.vodId,
                    poster = task.poster,
                    format = anchor.format,
                    episodes = episodes,
                )
            }
        })
    }

    // 一起看：主线程作用域（Main.immediate）+ 一起看 API/Socket 共用的 HTTP 客户端
    private val watchTogetherScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Connect times out at 10 s, each read at 20 s and the whole call at 25 s. The API and the
     * socket both use this client.
     */
    private val watchTogetherHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Because it is declared after the init block, this controller is built after the resolver is
     * registered.
     */
    val watchTogether: WatchTogetherController = WatchTogetherController(
        appScope = watchTogetherScope,
        api = VideoTogetherApi(appContext, http = watchTogetherHttp, json = json),
        socket = VideoTogetherSocket(watchTogetherHttp, scope = watchTogetherScope),
        nicknameStore = nicknameStore,
    )

    /** 释放数据栈、投屏与网络监听资源，并取消协程作用域。 */
    fun close() {
        // Resources are released first and the scopes cancelled last. Downloads and account have
        // no close call; their jobs on appScope stop only through the cancellation below.
        data.close()
        cast.close()
        network.close()
        appScope.cancel()
        // Cancelling this scope stops the socket and controller coroutines that were started on
        // the main thread.
        watchTogetherScope.cancel()
    }

    private companion object {
        /** 旧版迁移在启动后延时执行的时长（毫秒）。 */
        const val MIGRATION_DELAY_MS: Long = 2_000
    }
}
