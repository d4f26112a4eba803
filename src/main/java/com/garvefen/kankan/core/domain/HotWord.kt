package com.garvefen.kankan.core.domain

/** 热搜词条。 */
data class HotWord(
    val word: String,
    val rank: Int,
)
