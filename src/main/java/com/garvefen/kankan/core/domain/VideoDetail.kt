/*
 * Wraps a Video summary with detail-page data such as play sources and related titles.
 */
package com.garvefen.kankan.core.domain

/**
 * Lists default to empty and isFavorite to false, so only video must be given.
 */
data class VideoDetail(
    val video: Video,
    val intro: String = "",
    val director: String = "",
    val actors: List<String> = emptyList(),
    val categories: String = "",
    val updateInfo: String = "",
    val playSources: List<PlaySource> = emptyList(),
    val related: List<Video> = emptyList(),
    val isFavorite: Boolean = false,
)
