/*
 * Keeps one JSON file of watch records cached in memory and in sync with disk. The first access of
 * any kind loads the file under the mutex, and later calls reuse that cache. observe and revision
 * load first, then mirror the record list and revision StateFlows. update transforms the list,
 * sorts it, writes the file only when the list differs, and only then publishes the new list and
 * revision.
 */
package com.garvefen.kankan.core.data.local

import android.content.Context
import android.util.Log
import com.garvefen.kankan.core.domain.WatchRecord
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 本地纯 JSON 记录存储：一个实例对应一个 JSON 文件（filesDir/[fileName]）。
 *
 * - 内存中以 [StateFlow] 持有全量记录；首次读取时懒加载（文件不存在视为空）；
 * - 每次有效变更后全量重写文件；
 * - 文件不可解析时备份为 [fileName].corrupt 并回退空集合，绝不影响其它记录文件。
 *
 * 线程安全：所有变更走 [mutex] 串行化。
 */
internal class JsonRecordStore(
    context: Context,
    private val json: Json,
    fileName: String
) {
    private val file = File(context.applicationContext.filesDir, fileName)
    private val mutex = Mutex()
    private val state = MutableStateFlow<List<WatchRecord>>(emptyList())
    /**
     * Read and written only under mutex; load happens at most once per instance.
     */
    private var loaded = false

    /**
     * 修订时间戳（毫秒），用作外部轻量变更探针：加载时取文件最后修改时间（无效时为 0），
     * 每次有效变更后取当前时间。
     */
    private val revisionState = MutableStateFlow(0L)
    fun revision(): Flow<Long> = flow {
        ensureLoaded()
        emitAll(revisionState)
    }

    suspend fun revisionSnapshot(): Long = withContext(Dispatchers.IO) {
        mutex.withLock {
            ensureLoadedLocked()
            revisionState.value
        }
    }

    /**
     * Emits the current list first, then each later change; StateFlow skips values equal to the
     * last one.
     */
    fun observe(): Flow<List<WatchRecord>> = flow {
        ensureLoaded()
        emitAll(state)
    }

    suspend fun snapshot(): List<WatchRecord> = withContext(Dispatchers.IO) {
        mutex.withLock {
            ensureLoadedLocked()
            state.value
        }
    }

    /**
     * 对当前列表应用 [transform] 并持久化；有变更才写文件。
     * @return 变更后的最新列表。
     */
    suspend fun update(
        transform: (List<WatchRecord>) -> List<WatchRecord>
    ): List<WatchRecord> = withContext(Dispatchers.IO) {
        mutex.withLock {
            ensureLoadedLocked()
            val current = state.value
            // Newest first by updatedAt, so a transform that only reorders already sorted records
            // yields an equal list and no write.
            val updated = transform(current).sortedByDescending { it.updatedAt }
            // List equality compares elements pairwise with equals, so an unchanged result skips
            // the file write and the revision bump.
            if (updated != current) {
                persist(updated)
                // persist logs failures instead of throwing, so memory and revision still advance
                // even if the write failed.
                state.value = updated
                revisionState.value = System.currentTimeMillis()
            }
            updated
        }
    }

    private suspend fun ensureLoaded() = withContext(Dispatchers.IO) {
        mutex.withLock { ensureLoadedLocked() }
    }

    private fun ensureLoadedLocked() {
        if (loaded) return
        // Set before reading, so an unreadable file is parsed and renamed only once rather than on
        // every call.
        loaded = true
        state.value = readFile()
        // File.lastModified returns 0 for a missing file, so a store with no file starts at
        // revision 0.
        revisionState.value = file.lastModified().takeIf { it > 0L } ?: 0L
    }

    private fun readFile(): List<WatchRecord> {
        if (!file.exists()) return emptyList()
        return runCatching {
            json.decodeFromString(
                ListSerializer(StoredRecord.serializer()),
                file.readText()
            ).map { it.toDomain() }
        }.getOrElse { error ->
            Log.w(TAG, "本地文件解析失败，已备份为 .corrupt: ${file.name}", error)
            runCatching {
                // Moving the bad file aside means the next instance finds no file and starts empty
                // instead of failing again.
                file.renameTo(File(file.parentFile, "${file.name}.corrupt"))
            }
            emptyList()
        }
    }

    private fun persist(records: List<WatchRecord>) {
        val payload = records.map { it.toStored() }
        val text = json.encodeToString(ListSerializer(StoredRecord.serializer()), payload)
        runCatching {
            // Writes to a sibling temp file and renames it over the target; if the rename fails,
            // writes the target directly and removes the temp.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(text)
            if (!tmp.renameTo(file)) {
                file.writeText(text)
                tmp.delete()
            }
        }.onFailure { error ->
            Log.w(TAG, "本地文件写入失败: ${file.name}", error)
        }
    }

    private companion object {
        const val TAG = "JsonRecordStore"
    }
}
