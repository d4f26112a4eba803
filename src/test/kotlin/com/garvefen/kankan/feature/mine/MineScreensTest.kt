/*
 * Covers the history, favourites and settings screens on ScreenTest's container. It checks that
 * history is grouped by day, that deleting and clearing work both locally and while synced with
 * the HiveApi account server, that a long press starts multi-select removal of favourites, and
 * that settings survive rebuilding the container. After each UI action the assertions read the
 * repositories directly, so they check stored data and not only what is drawn.
 */
package com.garvefen.kankan.feature.mine

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import com.garvefen.kankan.core.domain.ThemeMode
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.WatchRecord
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.feature.ScreenTest
import com.garvefen.kankan.ui.theme.XjkTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MineScreensTest : ScreenTest() {
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L

    @Test
    fun historyIsGroupedByDayAndDeletesAndClears() {
        val now = System.currentTimeMillis()
        runBlocking {
            container.history.upsert(WatchRecord(Video("101", "长河落日"), updatedAt = now))
            // Three days back falls outside today but inside the last seven days, so both the 今天
            // and 近 7 天 headers show.
            container.history.upsert(WatchRecord(Video("201", "山海长歌"), updatedAt = now - 3 * day))
        }
        compose.setContent { XjkTheme { HistoryScreen(container, onBack = {}, onOpenDetail = {}) } }
        waitFor("今天")
        assertTrue(shown("近 7 天"))
        compose.onNodeWithText("编辑").performClick()
        compose.onNodeWithText("长河落日").performClick()
        // With one item selected, the button reads 删除(1); removing today's only record removes the
        // 今天 header.
        compose.onNodeWithText("删除(1)").performClick()
        waitGone("今天")
        compose.onNodeWithText("编辑").performClick()
        compose.onNodeWithText("清空").performClick()
        // The second 清空 is the confirm button, told apart from the toolbar button by having a
        // dialog as an ancestor.
        compose.onNode(hasText("清空") and hasAnyAncestor(isDialog())).performClick()
        waitFor("还没有观看记录")
        assertTrue(runBlocking { container.history.observeAll().first() }.isEmpty())
    }

    @Test
    fun historyDeletedOrClearedWhileSignedInStaysSoAfterASync() {
        runBlocking {
            // Registering signs the container in, so the two upserts that follow are uploaded to
            // gui's account on the server.
            container.account.register("gui", "pw")
            container.history.upsert(WatchRecord(Video("101", "长河落日")))
            container.history.upsert(WatchRecord(Video("201", "山海长歌")))
        }
        // Local changes upload on their own while signed in, deletes included.
        compose.waitUntil(10_000) { api.accounts.historyIds("gui") == setOf("101", "201") }
        compose.setContent { XjkTheme { HistoryScreen(container, onBack = {}, onOpenDetail = {}) } }
        waitFor("长河落日")
        compose.onNodeWithText("编辑").performClick()
        compose.onNodeWithText("长河落日").performClick()
        compose.onNodeWithText("删除(1)").performClick()
        compose.waitUntil(10_000) { api.accounts.historyIds("gui") == setOf("201") }
        // Pulling from the server after the delete must not bring 101 back, so only 201 remains
        // locally.
        runBlocking { container.account.syncNow() }
        assertEquals(listOf("201"), runBlocking { container.history.observeAll().first() }.map { it.video.id })

        compose.onNodeWithText("编辑").performClick()
        compose.onNodeWithText("清空").performClick()
        compose.onNode(hasText("清空") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(10_000) { api.accounts.historyIds("gui").isEmpty() }
        runBlocking { container.account.syncNow() }
        assertTrue(runBlocking { container.history.observeAll().first() }.isEmpty())
    }

    @Test
    fun favouritesEnterEditingByLongPressAndRemoveTheSelection() {
        runBlocking { container.favorites.addAll(listOf(Video("101", "长河落日"), Video("201", "山海长歌"), Video("301", "机甲少年"))) }
        compose.setContent { XjkTheme { FavoritesScreen(container, onBack = {}, onOpenDetail = {}) } }
        waitFor("长河落日")
        // A long press starts editing and selects the pressed item, a plain tap then adds a
        // second, and so the button reads 移除(2).
        compose.onNodeWithText("长河落日").performTouchInput { longClick() }
        compose.onNodeWithText("山海长歌").performClick()
        compose.onNodeWithText("移除(2)").performClick()
        waitGone("长河落日")
        // Of the three favourites, only 301 remains after two are removed.
        assertEquals(listOf("301"), runBlocking { container.favorites.observeAll().first() }.map { it.video.id })
    }

    @Test
    fun settingsTogglesAndThemePickerPersist() {
        compose.setContent { XjkTheme { SettingsScreen(container, container.account, onBack = {}, onOpenLogin = {}) } }
        compose.onNodeWithText("自动播放下一集").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("主题"))
        compose.onNodeWithText("主题").performClick()
        compose.onNodeWithText("深色").performClick()
        // The main looper runs only while Compose idles, and the view model writes from there.
        compose.waitUntil(10_000) { compose.waitForIdle(); runBlocking { container.settings.settings.first() }.themeMode == ThemeMode.DARK }
        container.close()
        // A new container reads the stored settings again, so the assertions test what was
        // persisted and not in-memory state.
        container = AppContainer(context)
        val saved = runBlocking { container.settings.settings.first() }
        // ScreenTest cleared the settings, and autoPlayNext was toggled once from its default, so
        // false shows the toggle was saved.
        assertFalse(saved.autoPlayNext)
        assertEquals(ThemeMode.DARK, saved.themeMode)
    }
}
