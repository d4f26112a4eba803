package com.garvefen.kankan.core.source.hive

/**
 * 一次能力探测的结果：各端点是否可用，[error] 为探测失败的明细（端点 → 消息）。
 * 设置页读 [home]、[discover] 等短名与 [summary]。
 */
data class HiveCapabilities(
    val baseUrl: String,
    val homeOk: Boolean,
    val movieCatalogOk: Boolean,
    val searchOk: Boolean,
    val rankingOk: Boolean,
    val detailOk: Boolean,
    val videoOk: Boolean,
    val danmuOk: Boolean,
    val userInfoOk: Boolean,
    val secondLevelZoneOk: Boolean,
    val probedAt: Long,
    val error: Map<String, String> = emptyMap(),
) {
    val protoReady: Boolean get() = secondLevelZoneOk
    val home: Boolean get() = homeOk
    val discover: Boolean get() = movieCatalogOk
    val search: Boolean get() = searchOk
    val ranking: Boolean get() = rankingOk
    val detail: Boolean get() = detailOk
    val play: Boolean get() = videoOk
    val danmaku: Boolean get() = danmuOk
    val account: Boolean get() = userInfoOk
    val notes: Map<String, String> get() = error

    /** 一行概要，如「7/9 项可用」。 */
    fun summary(): String {
        val flags = listOf(protoReady, home, discover, search, ranking, detail, play, danmaku, account)
        return "${flags.count { it }}/${flags.size} 项可用"
    }
}
