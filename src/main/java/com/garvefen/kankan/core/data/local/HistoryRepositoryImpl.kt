/*
 * Keeps watch history as a list of WatchRecord in a JSON file store, with at most one entry per
 * video id and at most MAX_RECORDS entries. Every write passes a function of the current list to
 * store.update. Reads come from observe, revision or snapshot.
 */
package com.garvefen.kankan.core.data.local

import android.content.Context
import com.garvefen.kankan.core.domain.HistoryRepository
import com.garvefen.kankan.core.domain.WatchRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json

/** 观看历史：JSON 文件存储。 */
class HistoryRepositoryImpl(
    context: Context,
    json: Json,
) : HistoryRepository {

    private val store = JsonRecordStore(context, json, FILE_NAME)

    override fun observeAll(): Flow<List<WatchRecord>> = store.observe()

    override fun revision(): Flow<Long> = store.revision()

    override suspend fun upsert(record: WatchRecord) {
        // A record with updatedAt of zero or less gets the current time, so later sorting by
        // updatedAt can place it.
        val incoming = if (record.updatedAt > 0) record else record.copy(updatedAt = System.currentTimeMillis())
        store.update { current ->
            val existing = current.firstOrNull { it.video.id == incoming.video.id }
            // The new record goes to the front and any older copy is dropped, so take keeps the
            // most recently upserted entries.
            val merged = existing?.let { HistoryMerge.merge(incoming, it) } ?: incoming
            (listOf(merged) + current.filterNot { it.video.id == incoming.video.id }).take(MAX_RECORDS)
        }
    }

    override suspend fun merge(records: List<WatchRecord>) {
        if (records.isEmpty()) return
        // Records sharing an id fold left to right, stored before incoming. With 150 stored and 80
        // new distinct ids, only the 200 newest by updatedAt remain.
        store.update { current ->
            (current + records)
                .groupBy { it.video.id }
                .map { (_, group) -> group.reduce { acc, r -> HistoryMerge.merge(acc, r) } }
                .sortedByDescending { it.updatedAt }
                .take(MAX_RECORDS)
        }
    }

    override suspend fun remove(videoId: String) {
        store.update { current -> current.filterNot { it.video.id == videoId } }
    }

    override suspend fun clear() {
        store.update { emptyList() }
    }

    suspend fun snapshot(): List<WatchRecord> = store.snapshot()

    override suspend fun find(videoId: String): WatchRecord? =
        store.snapshot().firstOrNull { it.video.id == videoId }

    internal companion object {
        private const val FILE_NAME = "watch_history.json"
        const val MAX_RECORDS = 200
    }
}
