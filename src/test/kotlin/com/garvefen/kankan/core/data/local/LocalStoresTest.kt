/*
 * Round-trips the app's JSON-file stores in filesDir: settings with per-video speeds, watch
 * history, favourites and search history. The tests cover clamping, ordering and size caps, and
 * broken files, which each store moves to a .corrupt copy before starting empty.
 */
package com.garvefen.kankan.core.data.local

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.garvefen.kankan.core.domain.ThemeMode
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.WatchRecord
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The local stores as DataModule and AppContainer build them: each reads back through a new instance. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalStoresTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; explicitNulls = false }
    private val v1 = Video("v1", "One")

    @Test
    fun settingsAreKeptWithConcurrencyClampedAndSpeedPerVideo() = runTest {
        val settings = SettingsRepositoryImpl(context, json)
        settings.setSpeedForVideo("v1", 1.5f)
        // 25 is read back as 10, and below 0 is read back as 1, so downloadConcurrent is held
        // within 1..10.
        settings.update { it.copy(themeMode = ThemeMode.DARK, downloadConcurrent = 25) }
        val again = SettingsRepositoryImpl(context, json)
        assertEquals(ThemeMode.DARK to 10, again.settings.first().let { it.themeMode to it.downloadConcurrent })
        settings.update { it.copy(downloadConcurrent = 0) }
        // again was built before this update yet sees 1, so it does not keep only what it read
        // when it was built.
        assertEquals(1, again.settings.first().downloadConcurrent)
        assertEquals(1.5f, again.speedForVideo("v1"))
        assertNull(again.speedForVideo("v2"))
    }

    @Test
    fun aFullSpeedMapKeepsTheNewestVideoAndDropsTheOldest() = runTest {
        val settings = SettingsRepositoryImpl(context, json)
        // 200 speeds fill the map, and one more evicts fast0, the oldest entry, while fast1
        // survives.
        repeat(200) { settings.setSpeedForVideo("fast$it", 2f) }
        settings.setSpeedForVideo("new", 1f)
        assertEquals(1f, settings.speedForVideo("new"))
        assertNull(settings.speedForVideo("fast0"))
        assertEquals(2f, settings.speedForVideo("fast1"))
    }

    @Test
    fun historyKeepsOneRecordPerVideoAndFindGivesTheResumePoint() = runTest {
        val history = HistoryRepositoryImpl(context, json)
        history.upsert(WatchRecord(v1, episodeIndex = 1, positionMs = 1_000, updatedAt = 1_000))
        // The same video again replaces its record, so the stored record has episode 2 at 65 s and
        // no second entry exists.
        history.upsert(WatchRecord(v1, episodeIndex = 2, positionMs = 65_000, updatedAt = 2_000))
        history.upsert(WatchRecord(Video("v2", "Two"), positionMs = 5_000, updatedAt = 3_000))
        val again = HistoryRepositoryImpl(context, json)
        // Ordered by newest updatedAt: v2 at 3_000 comes before v1 at 2_000.
        assertEquals(listOf("v2", "v1"), again.observeAll().first().map { it.video.id })
        assertEquals(2 to 65_000L, again.find("v1")!!.let { it.episodeIndex to it.positionMs })
        assertNull(again.find("v3"))
    }

    @Test
    fun favouriteTogglesOnAndOff() = runTest {
        val favorites = FavoriteRepositoryImpl(context, json)
        // toggle returns the new state: true when it adds, false when it removes.
        assertTrue(favorites.toggle(v1))
        assertEquals(setOf("v1"), FavoriteRepositoryImpl(context, json).observeIds().first())
        assertFalse(favorites.toggle(v1))
        assertEquals(emptySet<String>(), FavoriteRepositoryImpl(context, json).observeIds().first())
    }

    @Test
    fun searchHistoryDropsDuplicatesAndKeepsTheNewest20() = runTest {
        val store = SearchHistoryStore(context, json)
        (1..25).forEach { store.add("w$it") }
        // Trimmed to w24, it moves to the front instead of appearing twice, giving w24, w25, w23.
        store.add("  w24 ")
        val kept = SearchHistoryStore(context, json).history.value
        assertEquals(listOf("w24", "w25", "w23"), kept.take(3))
        // The cap is 20: w24, w25, then w23 down to w6, so w1 to w5 are dropped.
        assertEquals(20 to "w6", kept.size to kept.last())
    }

    @Test
    fun corruptStoresAreSetAsideAndStartEmpty() = runTest {
        File(context.filesDir, "watch_history.json").writeText("{broken")
        File(context.filesDir, "search_history.json").writeText("[\"a\",")
        val history = HistoryRepositoryImpl(context, json)
        // The broken file reads as empty, and the store keeps working by writing a fresh file.
        assertTrue(history.observeAll().first().isEmpty())
        history.upsert(WatchRecord(v1))
        assertEquals(1, HistoryRepositoryImpl(context, json).observeAll().first().size)
        assertEquals("{broken", File(context.filesDir, "watch_history.json.corrupt").readText())
        assertTrue(SearchHistoryStore(context, json).history.value.isEmpty())
        assertTrue(File(context.filesDir, "search_history.json.corrupt").exists())
    }
}
