/*
 * Gives one entry point that wires base discovery, public params, the HTTP layer, and the config,
 * video, danmaku and account endpoints together around a single shared HiveHttp. HiveHttp gets its
 * base through a lambda on each request, using the override when one is given and otherwise
 * bootstrap.ensureBase(). bootstrap in turn needs http to probe, so the init block hands http to
 * it once both exist, closing that loop. capabilities, refresh and currentBase all delegate to
 * bootstrap.
 */
package com.garvefen.kankan.core.source.hive

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * Hive 源门面——把基址发现 / 公共参数 / HTTP / 配置端点 / 视频业务端点 / 弹幕 / 账号 串起来的单一入口。
 */
class HiveSource(
    context: Context,
    private val json: Json,
    tokenProvider: () -> String?,
    /**
     * 可选的基址覆盖。给定且非空时 http 直接锁定为它、跳过远端基址发现；为空则走 [bootstrap] 远端发现。
     */
    baseOverride: String? = null,
    client: OkHttpClient = HiveHttp.defaultClient(),
) {

    private val appContext = context.applicationContext
    /**
     * Surrounding spaces and trailing slashes are removed, so " host/ " becomes "host"; a null or
     * all-blank value becomes null, which sends base lookup to bootstrap.
     */
    private val overrideBase: String? = baseOverride?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() }

    /** 公共参数表。 */
    val publicParams: HivePublicParams = HivePublicParams(appContext)

    /** 基址发现与能力探测。 */
    val bootstrap: HiveBootstrap = HiveBootstrap(appContext, json)

    /** 首页缓存的持久化落点：app 私有 files 目录。 */
    private val homeCache = HiveHomeCache(File(appContext.filesDir, HOME_CACHE_FILE), json)

    /** 请求层；基址优先取 [overrideBase]，否则由 [bootstrap] 发现。 */
    val http: HiveHttp = HiveHttp(
        baseProvider = { overrideBase ?: bootstrap.ensureBase() },
        publicParams = publicParams,
        tokenProvider = tokenProvider,
        json = json,
        client = client,
    )

    /** 配置端点。 */
    val config: HiveConfigApi = HiveConfigApi(appContext, http, json)

    /** 视频业务端点 → core:domain 模型。 */
    val vod: HiveVodRepository = HiveVodRepository(http, json, homeCache)

    /** 弹幕源（第三方弹幕使用独立的 client）。 */
    val danmaku: HiveDanmakuSource = HiveDanmakuSource(
        http = http,
        json = json,
        config = config,
        danmakuClient = HiveDanmakuSource.defaultThirdPartyClient(),
    )

    /** 账号相关端点。 */
    val account: HiveAccountApi = HiveAccountApi(http)

    /**
     * Runs after the property initializers above, so http already exists; bootstrap cannot receive
     * it through its constructor because http's baseProvider itself refers to bootstrap.
     */
    init {
        bootstrap.http = http
    }

    /** 探测能力矩阵；[force] 为 true 时强制重新探测。 */
    suspend fun capabilities(force: Boolean = false): HiveCapabilities = bootstrap.probe(force)

    /** 清空 bootstrap 状态后强制重新探测能力。 */
    suspend fun refresh(): HiveCapabilities {
        // Reset comes first so the forced probe starts from empty state instead of reusing what is
        // already cached.
        bootstrap.reset()
        return bootstrap.probe(force = true)
    }

    /** 当前已探测好的 base；未就绪时为 null。 */
    fun currentBase(): String? = bootstrap.cached()?.baseUrl

    private companion object {
        /** 首页缓存文件名。 */
        const val HOME_CACHE_FILE = "hive_home_cache.json"
    }
}
