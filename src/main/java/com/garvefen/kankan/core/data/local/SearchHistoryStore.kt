/*
 * Keeps recent search keywords in one JSON file and exposes them as a StateFlow that is loaded
 * synchronously at construction. add, remove and clear all go through mutate. On the IO dispatcher
 * and under the mutex, mutate applies a pure list transform to the in-memory value, writes the
 * result to disk and then publishes it. An unchanged result skips both steps, and a file that
 * cannot be decoded is renamed with a .corrupt suffix while history starts empty.
 */
package com.garvefen.kankan.core.data.local

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 搜索记录存储：以单个 JSON 文件保存最近的搜索关键字（见 [mergeHistory]）。
 *
 * 写入语义：变更在 IO 线程、互斥锁内基于内存 [StateFlow] 计算新值，先落盘再更新内存值；
 * 写盘失败仅记日志。详见 [mutate]。
 */
class SearchHistoryStore(
    context: Context,
    private val json: Json,
) {
    private val file = File(context.applicationContext.filesDir, FILE_NAME)
    /**
     * Serializes read-transform-write so that two concurrent add calls cannot both start from the
     * same old list and lose one update.
     */
    private val mutex = Mutex()

    private val state = MutableStateFlow<List<String>>(emptyList())
    val history: StateFlow<List<String>> = state.asStateFlow()

    init {
        // 启动同步读文件（文件很小），随后所有变更协程直接读内存。
        state.value = readFile()
    }

    suspend fun add(word: String) = mutate { old -> mergeHistory(old, word) }

    suspend fun remove(word: String) = mutate { old -> removeHistory(old, word) }

    suspend fun clear() = mutate { emptyList() }

    /**
     * 在 IO 线程、持有 [mutex] 时以 [transform] 作用于 [state].value 得到新值；
     * 新值与旧值不同时先写盘再更新 [state]。
     */
    private suspend fun mutate(transform: (List<String>) -> List<String>) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val old = state.value
            val updated = transform(old)
            // 内容相等即视为未变化，不写盘。
            if (updated == old) return@withContext
            // persist only logs failures, so state is updated even when the write did not reach
            // disk.
            persist(updated)
            state.value = updated
        }
    }

    private fun readFile(): List<String> {
        if (!file.exists()) return emptyList()
        return runCatching {
            val raw: List<String> = json.decodeFromString(file.readText())
            // 读盘边界再 normalize：历史 JSON 可能含多余空白/重复项。
            normalizeHistory(raw)
        }.getOrElse { e ->
            Log.w(TAG, "搜索记录解析失败，已备份为 .corrupt: ${file.name}", e)
            runCatching { file.renameTo(File(file.parentFile, "${file.name}.corrupt")) }
            emptyList()
        }
    }

    private fun persist(words: List<String>) {
        val text = json.encodeToString(words)
        runCatching {
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(text)
            // Renames the temp file over the target; if that returns false, it writes the target
            // directly and deletes the temp file.
            if (!tmp.renameTo(file)) { file.writeText(text); tmp.delete() }
        }.onFailure { e -> Log.w(TAG, "搜索记录写入失败: ${file.name}", e) }
    }

    private companion object {
        const val TAG = "SearchHistoryStore"
        const val FILE_NAME = "search_history.json"
    }
}
