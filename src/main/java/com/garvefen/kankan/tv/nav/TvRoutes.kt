package com.garvefen.kankan.tv.nav

import java.net.URLEncoder

/**
 * TV 端路由约定常量，所有 TV 路由统一使用 `tv/` 前缀。
 */
object TvRoutes {

    // ── 页面路由 ──────────────────────────────────────────────────────
    const val HOME = "tv/home"
    const val CATEGORY = "tv/category/{cat}"
    const val RANKING = "tv/ranking"
    const val MINE = "tv/mine"

    const val DETAIL = "tv/detail/{vodId}"
    /**
     * 搜索页路由，可选 [KEYWORD_ARG] 预填关键词。
     */
    const val SEARCH = "tv/search?wd={wd}"

    /** 播放页 —— 由 vodId / sourceKey / episodeIndex 三段路径定位剧集。 */
    const val PLAYER = "tv/player/{vodId}/{sourceKey}/{episodeIndex}?startMs={startMs}"

    /** 直接播放入口：只有 vodId，由应用端自动选源。 */
    const val AUTO_PLAYER = "tv/play/{vodId}?startMs={startMs}"

    /** 自定义规则源播放入口，由 filmKey 定位。 */
    const val RULE_PLAYER = "tv/rulePlayer/{filmKey}"

    /** 收藏页。 */
    const val FAVORITES = "tv/favorites"

    /** 历史页。 */
    const val HISTORY = "tv/history"

    /** 全局设置页。 */
    const val SETTINGS = "tv/settings"

    /** 账号页。 */
    const val ACCOUNT = "tv/account"

    // ── 参数名常量 ────────────────────────────────────────────────────
    const val DETAIL_ARG = "vodId"
    /**
     * These must match the brace placeholders in the route patterns above.
     */
    const val CATEGORY_ARG = "cat"
    const val KEYWORD_ARG = "wd"
    const val SOURCE_ARG = "sourceKey"
    const val EPISODE_ARG = "episodeIndex"
    const val START_ARG = "startMs"
    const val RULE_FILM_ARG = "filmKey"

    // ── 播放页路由前缀 ────────────────────────────────────────────────
    private const val PLAYER_PREFIX = "tv/player/"
    /**
     * These must stay the literal heads of PLAYER, AUTO_PLAYER and RULE_PLAYER; the trailing slash
     * keeps "tv/play/" from matching "tv/player/".
     */
    private const val AUTO_PLAYER_PREFIX = "tv/play/"
    private const val RULE_PLAYER_PREFIX = "tv/rulePlayer/"

    fun search(keyword: String = ""): String = if (keyword.isBlank()) {
        "tv/search"
    } else {
        "tv/search?wd=${keyword.encode()}"
    }

    fun detail(vodId: String): String = "tv/detail/${vodId.encode()}"

    fun category(cat: String): String = "tv/category/${cat.encode()}"

    /** 由 vodId 自动选源进入播放器。 */
    fun autoPlayer(vodId: String, startPositionMs: Long = -1L): String {
        val base = "tv/play/${vodId.encode()}"
        // Only a negative value drops the query; 0 is kept as an explicit start.
        return if (startPositionMs >= 0) "$base?startMs=$startPositionMs" else base
    }

    /**
     * 播放页构造。[startPositionMs] 小于 0 时不附带 startMs 参数。
     * sourceKey 为空时自动退化到 [autoPlayer]。
     */
    fun player(vodId: String, sourceKey: String, episodeIndex: Int, startPositionMs: Long = -1L): String {
        // Blank means empty or whitespace only; the start position is still carried over.
        if (sourceKey.isBlank()) return autoPlayer(vodId, startPositionMs)
        // A negative episode index is clamped, so -1 yields segment 0.
        val base = "tv/player/${vodId.encode()}/${sourceKey.encode()}/${episodeIndex.coerceAtLeast(0)}"
        return if (startPositionMs >= 0) "$base?startMs=$startPositionMs" else base
    }

    fun rulePlayer(filmKey: String): String = "tv/rulePlayer/${filmKey.encode()}"

    /** 当前路由是否为播放页（含影视源 / 自定义规则源）。 */
    fun isPlayerRoute(route: String?): Boolean = !route.isNullOrBlank() &&
        (route.startsWith(PLAYER_PREFIX) || route.startsWith(AUTO_PLAYER_PREFIX) || route.startsWith(RULE_PLAYER_PREFIX))

    /**
     * Percent encoding: a space becomes "%20" and "/" becomes "%2F", so "a b/c" turns into
     * "a%20b%2Fc" and stays one path segment.
     */
    private fun String.encode(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")
}
