package com.garvefen.kankan.core.source.hive

import com.garvefen.kankan.core.danmaku.DanmakuLoadResult
import com.garvefen.kankan.core.domain.PlaySource
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 网络弹幕：按服务端配置（[HiveConfigApi.danmuConfig]）向第三方弹幕接口请求当前集的弹幕。
 *
 * 候选地址由 [DanmakuThirdParty.buildVideoPathList] 给出（当前线路在前，仅 playGroup 内的线路），
 * 依次请求，首个有弹幕的结果即 [DanmakuLoadResult.Ready]。
 */
class HiveDanmakuSource(
    private val http: HiveHttp,
    private val json: Json,
    private val config: HiveConfigApi,
    private val danmakuClient: OkHttpClient,
) {

    /**
     * 加载 [sources] 中 [sourceKey] 线路第 [episodeIndex] 集（找不到时按 [episodeName]）的弹幕。
     * 配置缺失或关闭为 [DanmakuLoadResult.Empty]；没有 playGroup 内的线路为 NoOfficialSource；
     * 全部候选请求失败为 [DanmakuLoadResult.Error]。
     */
    suspend fun load(
        sources: List<PlaySource>,
        sourceKey: String,
        episodeIndex: Int,
        episodeName: String = "",
    ): DanmakuLoadResult {
        val cfg = config.danmuConfig()?.takeIf { it.usable } ?: return DanmakuLoadResult.Empty
        val paths = DanmakuThirdParty.buildVideoPathList(sources, sourceKey, episodeIndex, episodeName, cfg.playGroup)
        if (paths.isEmpty()) return DanmakuLoadResult.NoOfficialSource()
        val timeout = cfg.timeoutSec.coerceIn(DanmuNetConfig.MIN_TIMEOUT_SEC, DanmuNetConfig.MAX_TIMEOUT_SEC)
        val client = danmakuClient.newBuilder().callTimeout(timeout, TimeUnit.SECONDS).build()
        var failure: String? = null
        var answered = false
        for (path in paths) {
            val result = try {
                fetch(client, cfg, path)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                failure = e.message ?: e.javaClass.simpleName
                continue
            }
            answered = true
            if (result.items.isNotEmpty()) return DanmakuLoadResult.Ready(result.items, result.sourceName)
        }
        // A candidate that answered with no rows means there is no danmaku; only all-failed is an error.
        return if (answered) DanmakuLoadResult.Empty else DanmakuLoadResult.Error("弹幕加载失败：$failure")
    }

    private suspend fun fetch(client: OkHttpClient, cfg: DanmuNetConfig, path: String): ThirdPartyResult =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(DanmakuThirdParty.buildRequestUrl(cfg.url, path)).build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                ThirdPartyResult(DanmakuThirdParty.parse(resp.body.string(), cfg, json), DanmakuThirdParty.sourceNameOf(path))
            }
        }

    companion object {
        /** 第三方弹幕专用 client；单次超时按配置另设。 */
        fun defaultThirdPartyClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(DanmuNetConfig.DEFAULT_TIMEOUT_SEC, TimeUnit.SECONDS)
            .readTimeout(DanmuNetConfig.DEFAULT_TIMEOUT_SEC, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }
}
