package com.garvefen.kankan.core.domain

/** 搜索结果页。 */
data class SearchResult(
    val keyword: String,
    val items: List<Video> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = false,
)
