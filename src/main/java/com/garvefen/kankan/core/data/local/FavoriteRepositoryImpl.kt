/*
 * Keeps favorites in a JSON-backed record store and exposes them as flows of full records, of
 * video ids and of store revisions. Every write goes through store.update, whose lambda receives
 * the current list and returns its replacement. New favorites are prepended, so the list runs
 * newest first. isFavorite reads a one-off snapshot instead of a flow.
 */
package com.garvefen.kankan.core.data.local

import android.content.Context
import com.garvefen.kankan.core.domain.FavoriteRepository
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.WatchRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/** 收藏仓库的 JSON 数据源实现：收藏 = 以 videoId 为键的 [WatchRecord] 集合（复用同一模型，进度字段恒为 0）。 */
class FavoriteRepositoryImpl(
    context: Context,
    json: Json,
    private val clock: () -> Long = System::currentTimeMillis,
) : FavoriteRepository {

    private val store = JsonRecordStore(context, json, FILE_NAME)

    override fun observeAll(): Flow<List<WatchRecord>> = store.observe()

    override fun observeIds(): Flow<Set<String>> = store.observe().map { list -> list.map { it.video.id }.toSet() }

    override fun revision(): Flow<Long> = store.revision()

    override suspend fun toggle(video: Video): Boolean {
        // Set inside the update lambda and read after update returns; true means the video was
        // absent and has just been prepended.
        var addedNow = false
        store.update { current ->
            val exists = current.any { it.video.id == video.id }
            addedNow = !exists
            if (exists) {
                current.filterNot { it.video.id == video.id }
            } else {
                listOf(WatchRecord(video = video, updatedAt = clock())) + current
            }
        }
        return addedNow
    }

    override suspend fun addAll(videos: List<Video>) {
        // Empty input returns before touching the store, so no write happens.
        if (videos.isEmpty()) return
        store.update { current ->
            val existing = current.map { it.video.id }.toSet()
            // Only ids not already stored are added, but duplicates within videos itself are not
            // filtered, and each added record calls clock() separately.
            val added = videos
                .filter { it.id !in existing }
                .map { WatchRecord(video = it, updatedAt = clock()) }
            added + current
        }
    }

    override suspend fun remove(videoId: String) {
        store.update { it.filterNot { r -> r.video.id == videoId } }
    }

    suspend fun isFavorite(videoId: String): Boolean = store.snapshot().any { it.video.id == videoId }

    private companion object {
        const val FILE_NAME = "favorites.json"
    }
}
