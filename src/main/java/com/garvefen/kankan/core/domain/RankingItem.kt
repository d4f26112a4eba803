package com.garvefen.kankan.core.domain

/** 排行榜条目：在 [Video] 之上附带排名与描述。 */
data class RankingItem(
    val rank: Int,
    val video: Video,
    val desc: String = "",
    val actorChips: List<String> = emptyList(),
)
