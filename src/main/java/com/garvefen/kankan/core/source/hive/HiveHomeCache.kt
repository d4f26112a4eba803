/*
 * Keeps the Hive home tab list as JSON in one file and returns it only within 24 hours of saving.
 * Both read and write run on the IO dispatcher. Write stamps the payload with the injected clock,
 * and read checks that stamp. Writes go to a sibling ".tmp" file first, which then replaces the
 * target.
 */
package com.garvefen.kankan.core.source.hive

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** Persistent, TTL-bounded cache of the Hive home tab roster. */
public class HiveHomeCache(
    private val file: File,
    private val json: Json,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    public suspend fun read(): List<CateTabDto>? = withContext(Dispatchers.IO) {
        // A decode or read error deletes the file so later reads start clean; a missing or blank
        // file just gives null.
        val payload = runCatching { readPayload() }
            .getOrElse {
                runCatching { file.delete() }
                null
            }
            ?: return@withContext null
        if (payload.tabs.isEmpty()) return@withContext null
        // Saved at 0 and read at 86_400_001 ms exceeds the TTL, so null, though the file stays.
        if (clock() - payload.savedAt > TTL_MS) return@withContext null
        payload.tabs
    }

    public suspend fun write(tabs: List<CateTabDto>) {
        // Empty lists are skipped, since read treats empty as a miss.
        if (tabs.isEmpty()) return
        withContext(Dispatchers.IO) {
            // Failures are swallowed, leaving any earlier file as it was.
            runCatching {
                writePayload(
                    StoredHomeCache(
                        savedAt = clock(),
                        tabs = tabs,
                    ),
                )
            }
        }
    }

    private fun readPayload(): StoredHomeCache? {
        if (!file.isFile) return null
        val text = file.readText()
        if (text.isBlank()) return null
        return json.decodeFromString(StoredHomeCache.serializer(), text)
    }

    private fun writePayload(payload: StoredHomeCache) {
        val parent = file.parentFile
        if (parent != null && !parent.exists()) parent.mkdirs()
        val tmp = File(parent, file.name + ".tmp")
        tmp.writeText(json.encodeToString(StoredHomeCache.serializer(), payload))
        // If the rename fails, the target is deleted and the rename retried, then copying is used.
        if (tmp.renameTo(file)) return
        runCatching { file.delete() }
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            runCatching { tmp.delete() }
        }
    }

    private companion object {
        /** 24h home cache TTL. */
        const val TTL_MS: Long = 24L * 60 * 60 * 1000
    }
}
