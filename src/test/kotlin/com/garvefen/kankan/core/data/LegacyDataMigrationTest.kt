/*
 * Checks LegacyDataMigration over real history and favorites stores. The first runIfNeeded writes
 * one legacy-backup- file holding the existing records and empties both stores. A second run over
 * new data changes nothing and writes no second backup.
 */
package com.garvefen.kankan.core.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.garvefen.kankan.core.data.local.FavoriteRepositoryImpl
import com.garvefen.kankan.core.data.local.HistoryRepositoryImpl
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.WatchRecord
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LegacyDataMigrationTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; explicitNulls = false }

    private fun backups() = context.filesDir.listFiles { f -> f.name.startsWith("legacy-backup-") }!!.toList()

    @Test
    fun backsUpThenClearsOnceAndNotTwice() = runTest {
        val history = HistoryRepositoryImpl(context, json)
        val favorites = FavoriteRepositoryImpl(context, json)
        history.upsert(WatchRecord(Video("v1", "One"), positionMs = 9_000))
        favorites.toggle(Video("v2", "Two"))
        LegacyDataMigration(context, history, favorites, json).runIfNeeded()
        val backup = backups().single().readText()
        // The backup must hold both video ids and the 9000 ms position, so it carries the record
        // contents and not only the ids.
        assertTrue(backup, "\"v1\"" in backup && "9000" in backup && "\"v2\"" in backup)
        assertTrue(history.observeAll().first().isEmpty() && favorites.observeAll().first().isEmpty())

        history.upsert(WatchRecord(Video("v3", "Three")))
        // This is a new migration instance, so whatever marks the migration as done must outlast
        // the first instance.
        LegacyDataMigration(context, history, favorites, json).runIfNeeded()
        assertEquals(listOf("v3"), history.observeAll().first().map { it.video.id })
        assertEquals(1, backups().size)
    }
}
