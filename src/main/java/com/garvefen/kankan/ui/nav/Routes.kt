package com.garvefen.kankan.ui.nav

import java.net.URLEncoder

/**
 * 路由常量集中管理，避免字符串散落。
 */
object Routes {

    // -- 底部 Tab --
    const val HOME = "home"
    const val RANKING = "ranking"
    const val MINE = "mine"

    // -- 路由参数名 --
    const val DETAIL_ARG = "vodId"
    const val SOURCE_ARG = "sourceKey"
    const val EPISODE_ARG = "episodeIndex"
    const val KEYWORD_ARG = "wd"
    /**
     * Must match the {startMs} placeholder in both AUTO_PLAYER and PLAYER.
     */
    const val START_ARG = "startMs"

    // -- 我的子页 --
    const val FAVORITES = "favorites"
    const val HISTORY = "history"
    const val DOWNLOADS = "downloads"

    // -- 设置 --
    /** 设置页。 */
    const val SETTINGS = "settings"
    // -- 账号 --
    /** 账号页。 */
    const val ACCOUNT = "account"

    /** 搜索页，wd 可省略。 */
    const val SEARCH = "search?wd={wd}"

    /**
     * 播放页 URL 模式：仅 vodId + startMs。
     *
     * 由 [autoPlayer] 构造 URL 使用。startMs < 0 表示从头播放。
     */
    const val AUTO_PLAYER = "play/{vodId}?startMs={startMs}"

    /**
     * 播放页 URL 模式：(vodId + sourceKey + episodeIndex)，外加可选 localTaskId 与 startMs。
     *
     * - localTaskId 非 null：从本地离线文件播放
     * - localTaskId 为 null：从网络播放
     * - startMs >= 0：跳转到指定位置（毫秒）
     * - startMs < 0：从头开始
     *
     * 由 [player] / [localPlayer] 构造 URL 使用。
     */
    const val PLAYER =
        "player/{vodId}/{sourceKey}/{episodeIndex}?localTaskId={localTaskId}&startMs={startMs}"

    /**
     * Must match the {localTaskId} placeholder in PLAYER.
     */
    const val LOCAL_TASK_ARG = "localTaskId"

    /** 构造搜索路由；关键词为空白时不带参数。 */
    fun search(keyword: String = ""): String =
        if (keyword.isBlank()) "search"
        else "search?$KEYWORD_ARG=${encode(keyword)}"

    /**
     * 构造网络播放路由。
     * @param startPositionMs 起播位置（毫秒）；< 0 表示从头播放。
     */
    fun player(vodId: String, sourceKey: String, episodeIndex: Int, startPositionMs: Long = -1): String {
        // sourceKey is encoded so a '/' or '?' inside it stays within its own path segment.
        val base = "player/$vodId/${encode(sourceKey)}/$episodeIndex"
        // A negative start adds no query at all, e.g. player("7","a",2) gives "player/7/a/2", and
        // with 5000 gives "player/7/a/2?startMs=5000".
        return if (startPositionMs >= 0) "$base?$START_ARG=$startPositionMs" else base
    }

    /**
     * 构造本地离线播放路由。
     */
    fun localPlayer(taskId: String, vodId: String, sourceKey: String, episodeIndex: Int): String =
        "player/$vodId/${encode(sourceKey)}/$episodeIndex?$LOCAL_TASK_ARG=${encode(taskId)}"

    /**
     * 构造仅含 vodId 的播放路由。
     *
     * @param startPositionMs 起播位置（毫秒）；< 0 从头。
     */
    fun autoPlayer(vodId: String, startPositionMs: Long = -1): String {
        val base = "play/$vodId"
        // Same rule as player: e.g. autoPlayer("7", 0) gives "play/7?startMs=0", while -1 gives
        // "play/7".
        return if (startPositionMs >= 0) "$base?$START_ARG=$startPositionMs" else base
    }

    /**
     * Percent encoding: a space becomes "%20" and '/' becomes "%2F".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
