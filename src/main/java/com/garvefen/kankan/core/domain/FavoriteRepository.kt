/*
 * Contract for a favourites store: flows expose records, the id set and a revision, while suspend
 * calls toggle, bulk-add or remove entries.
 */
package com.garvefen.kankan.core.domain

import kotlinx.coroutines.flow.Flow

interface FavoriteRepository {
    fun revision(): Flow<Long>
    fun observeAll(): Flow<List<WatchRecord>>
    fun observeIds(): Flow<Set<String>>
    suspend fun toggle(video: Video): Boolean
    suspend fun addAll(videos: List<Video>)
    suspend fun remove(videoId: String)
}
