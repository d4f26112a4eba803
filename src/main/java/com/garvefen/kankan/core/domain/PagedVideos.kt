package com.garvefen.kankan.core.domain

/** 视频分页结果。 */
data class PagedVideos(
    val items: List<Video> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = false,
    val total: Int? = null,
)
