/*
 * Checks DanmakuStore persistence in filesDir. Items added per video, source and episode come back
 * through a new instance ordered by their first value, trimmed and marked isLocal, with
 * whitespace-only text dropped. A file that fails to decode is renamed to .bad, not overwritten,
 * when a new item is added.
 */
package com.garvefen.kankan.core.danmaku

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DanmakuStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val json = Json { ignoreUnknownKeys = true }

    @Test
    fun localDanmakuIsStoredAndReadBackPerVideo() {
        val store = DanmakuStore(context, json)
        val red = DanmakuItem(2_000, " second ", 0xFFFF0000.toInt(), DanmakuMode.TOP, 20f)
        store.add("v1", "s", 1, red)
        // Added after the 2_000 item yet read back first, so localFor orders by that first value,
        // not by insertion.
        store.add("v1", "s", 1, DanmakuItem(1_000, "first", -1, DanmakuMode.SCROLL, 24f))
        // Whitespace-only text is not read back.
        store.add("v1", "s", 1, DanmakuItem(3_000, "  ", -1, DanmakuMode.SCROLL, 24f))
        store.add("v2", "s", 1, DanmakuItem(500, "other", -1, DanmakuMode.SCROLL, 24f))
        val again = DanmakuStore(context, json)
        val v1 = again.localFor("v1", "s", 1)
        assertEquals(listOf("first", "second"), v1.map { it.text })
        assertEquals(red.copy(text = "second", isLocal = true), v1[1])
        assertEquals(listOf("other"), again.localFor("v2", "s", 1).map { it.text })
        // Episode 2 of the same video and source is empty, so stored items are kept apart by
        // episode.
        assertEquals(emptyList<DanmakuItem>(), again.localFor("v1", "s", 2))
    }

    @Test
    fun aStoredFileThatNoLongerDecodesIsKeptWhenOneIsAdded() {
        File(context.filesDir, "danmaku_local.json").writeText("[{\"vodId\":")
        DanmakuStore(context, json).add("v1", "s", 1, DanmakuItem(1_000, "new", -1, DanmakuMode.SCROLL, 24f))
        assertEquals("[{\"vodId\":", File(context.filesDir, "danmaku_local.json.bad").readText())
        assertEquals(listOf("new"), DanmakuStore(context, json).localFor("v1", "s", 1).map { it.text })
    }
}
