/*
 * Contract for a watch-history store: flows give records and a revision, while suspend calls
 * upsert, merge, find, remove or clear records by video id.
 */
package com.garvefen.kankan.core.domain

import kotlinx.coroutines.flow.Flow

interface HistoryRepository {
    fun revision(): Flow<Long>
    fun observeAll(): Flow<List<WatchRecord>>
    suspend fun upsert(record: WatchRecord)
    suspend fun remove(videoId: String)
    suspend fun clear()
    suspend fun merge(records: List<WatchRecord>)
    suspend fun find(videoId: String): WatchRecord?
}
