/*
 * Checks the home screen built from ScreenTest's container: a continue-watching entry taken from
 * history, and a category filter whose list loads another page as it scrolls. show() sets the
 * content with a play callback the test can record. list() finds the single node with a vertical
 * scroll range so the test can scroll it.
 */
package com.garvefen.kankan.feature.home

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.WatchRecord
import com.garvefen.kankan.feature.ScreenTest
import com.garvefen.kankan.ui.theme.XjkTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeScreenTest : ScreenTest() {
    private fun show(onPlay: (String, String, Int) -> Unit = { _, _, _ -> }) = compose.setContent {
        XjkTheme { HomeScreen(container, {}, {}, {}, {}, onPlay) }
    }

    /**
     * onNode fails if more than one node has a vertical scroll range, so the screen must expose
     * exactly one such list.
     */
    private fun list() = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    @Test
    fun homeShowsTabsDecoratedSectionsAndContinueWatching() {
        // A record for episode 2 of video 203 from source qq, stopped at 60 of 120 seconds; its
        // card shows 第2集, and clicking it must report (203, qq, 2).
        runBlocking { container.history.upsert(WatchRecord(Video("203", "东京夜话"), "qq", episodeIndex = 2, positionMs = 60_000, durationMs = 120_000)) }
        var played: Triple<String, String, Int>? = null
        show { id, source, episode -> played = Triple(id, source, episode) }
        waitFor("第2集")
        compose.onNodeWithText("电视剧").assertExists()
        compose.onNodeWithText("第2集").performClick()
        assertEquals(Triple("203", "qq", 2), played)
        // performScrollToNode fails if the list holds no item with this section title.
        list().performScrollToNode(hasText("热播电影"))
    }

    @Test
    fun categoryFilterThenLoadMoreAddsTheNextPage() {
        show()
        waitFor("电影")
        compose.onNodeWithText("电影").performClick()
        waitFor("最热")
        compose.onNodeWithText("最热").performClick()
        waitFor("时间旅人")
        // Scrolling to the end of the first page (20 by hits) asks for page two.
        compose.waitUntil(10_000) {
            list().performTouchInput { swipeUp() }
            compose.onAllNodes(hasText("长河落日")).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
