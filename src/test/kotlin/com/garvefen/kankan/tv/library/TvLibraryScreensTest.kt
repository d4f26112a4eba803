/*
 * Tests the TV history, favourites and settings screens and the update dialog using D-pad keys.
 * press moves focus down until a node holding the wanted text is focused, then sends OK. The
 * history and favourites test seeds one record in each store, swaps screens through a state flag
 * and checks the ids opened, in order. The settings test toggles 自动连播 and reads the stored setting
 * back. The update test points the update URL at a local UpdateServer and waits for the dialog to
 * show the offered version.
 */
package com.garvefen.kankan.tv.library

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.WatchRecord
import com.garvefen.kankan.core.update.UpdateController
import com.garvefen.kankan.feature.ScreenTest
import com.garvefen.kankan.tv.update.TvUpdateDialog
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "television")
@OptIn(ExperimentalTestApi::class)
class TvLibraryScreensTest : ScreenTest() {
    /**
     * Focus sits on an item whose text lives in a descendant, so the match looks below the focused
     * node.
     */
    private fun focused(text: String) =
        compose.onAllNodes(isFocused() and hasAnyDescendant(hasText(text))).fetchSemanticsNodes().isNotEmpty()

    private fun key(key: Key) = compose.onAllNodes(isRoot()).onLast().performKeyInput { pressKey(key) }

    /** Presses ↓ until [text] has focus, then OK. */
    private fun press(text: String) {
        // Each failed check presses ↓ once and returns false, so the wait keeps stepping down; it
        // throws after 5 s if the text never gets focus.
        compose.waitUntil(5_000) { focused(text) || run { key(Key.DirectionDown); false } }
        key(Key.DirectionCenter)
        compose.waitForIdle()
    }

    @Test
    fun historyAndFavouritesListAndOpen() {
        runBlocking {
            // Seeds one history record and one favourite before anything is composed.
            container.history.upsert(WatchRecord(Video("201", "山海长歌"), "qq", "腾讯线", 3, positionMs = 1_500))
            container.favorites.toggle(Video("102", "星际边界"))
        }
        val opened = mutableListOf<String>()
        var favourites by mutableStateOf(false)
        compose.setContent {
            if (favourites) TvFavoritesScreen(container, onBack = {}, onOpenVideo = { opened += it })
            else TvHistoryScreen(container, onBack = {}, onOpenVideo = { opened += it })
        }
        press("山海长歌")
        // Recomposes into the favourites screen, so the second press works there.
        favourites = true
        press("星际边界")
        compose.waitForIdle()
        assertEquals(listOf("201", "102"), opened)
    }

    @Test
    fun settingsTogglePersists() {
        compose.setContent { TvSettingsScreen(container, onBack = {}, onOpenAccount = {}) }
        // The test expects this toggle to leave autoPlayNext false.
        press("自动连播")
        // The main looper runs only while Compose idles, and the view model writes from there.
        compose.waitUntil(10_000) { compose.waitForIdle(); !runBlocking { container.settings.settings.first() }.autoPlayNext }
    }

    @Test
    fun updateDialogShowsTheAvailableUpdate() = UpdateServer().use { server ->
        context.getSharedPreferences("xjk_endpoints", 0).edit().putString(UpdateController.KEY_UPDATE_URL, server.manifestUrl("newer")).commit()
        compose.setContent {
            val state by container.update.state.collectAsState()
            TvUpdateDialog(state, onDismiss = {}, onUpdate = {}, onRetry = {}, onReinstall = {}, onOpenInstallPermission = {})
        }
        container.update.checkManually()
        waitFor("新版本 v2.0.3")
        waitFor("立即更新")
    }
}
