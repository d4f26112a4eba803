package com.garvefen.kankan.core.danmaku

import android.content.Context
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class DanmakuStore(context: Context, private val json: Json) {

    private val file = File(context.applicationContext.filesDir, FILE_NAME)
    private val lock = Any()
    private val entries = mutableListOf<StoredLocalDanmaku>()
    private var loaded = false

    /**
     * Entries come back sorted by time. Any entry whose toItem gives null is skipped.
     */
    fun localFor(vodId: String, sourceKey: String, episodeIndex: Int): List<DanmakuItem> =
        synchronized(lock) {
            ensureLoaded()
            entries.asSequence()
                .filter { it.vodId == vodId && it.sourceKey == sourceKey && it.episodeIndex == episodeIndex }
                .sortedBy { it.timeMs }
                .mapNotNull { it.toItem() }
                .toList()
        }

    fun add(vodId: String, sourceKey: String, episodeIndex: Int, item: DanmakuItem) {
        // Blank vod ids and blank texts are dropped. The episode is raised to at least 1, the time
        // to at least 0, and the text is cut to 120 chars.
        if (vodId.isBlank() || item.text.isBlank()) return
        synchronized(lock) {
            ensureLoaded()
            entries += StoredLocalDanmaku(
                vodId = vodId,
                sourceKey = sourceKey,
                episodeIndex = episodeIndex.coerceAtLeast(1),
                timeMs = item.timeMs.coerceAtLeast(0L),
                text = item.text.trim().take(MAX_TEXT_LENGTH),
                colorArgb = item.colorArgb,
                mode = item.mode.name,
                sizeSp = item.sizeSp,
                createdAt = System.currentTimeMillis(),
            )
            // 超出上限时丢弃最早的条目。
            while (entries.size > MAX_ENTRIES) entries.removeAt(0)
            // The file is written while the lock is held, so two adds never write the temp file at
            // the same time. Nothing is written until the stored file has been read.
            if (loaded) persist()
        }
    }

    private fun ensureLoaded() {
        if (loaded) return
        // A missing file leaves the list empty. A read error leaves loaded false so the next call
        // tries again; a file that no longer decodes is kept aside under another name.
        if (!file.exists()) {
            loaded = true
            return
        }
        val raw = runCatching { file.readText() }.getOrNull() ?: return
        val decoded = runCatching {
            json.decodeFromString(ListSerializer(StoredLocalDanmaku.serializer()), raw)
        }.getOrNull()
        if (decoded == null) file.renameTo(File(file.parentFile, "${file.name}.bad")) else entries.addAll(0, decoded)
        loaded = true
    }

    /** 先写临时文件再改名替换；改名失败时直接覆盖写入。出错时静默忽略。 */
    private fun persist() {
        runCatching {
            val encoded = json.encodeToString(ListSerializer(StoredLocalDanmaku.serializer()), entries.toList())
            val temp = File(file.parentFile, "${file.name}.tmp")
            temp.writeText(encoded)
            if (!temp.renameTo(file)) {
                file.writeText(encoded)
                temp.delete()
            }
        }
    }

    private companion object { const val FILE_NAME = "danmaku_local.json";const val MAX_TEXT_LENGTH =120; const val MAX_ENTRIES = 2000 }
}
