/*
 * Drives SearchScreen through a full search: it types 星际, submits, opens a result and checks its
 * id. It then clears the box to get back to the start page, runs the search again from the history
 * chip, and finally deletes that chip.
 */
package com.garvefen.kankan.feature.search

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.garvefen.kankan.feature.ScreenTest
import com.garvefen.kankan.ui.theme.XjkTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchScreenTest : ScreenTest() {
    @Test
    fun searchKeepsHistoryOnceAndOpensAResult() {
        var opened: String? = null
        compose.setContent { XjkTheme { SearchScreen(container, {}, { opened = it }, "") } }
        compose.onNode(hasSetTextAction()).performTextInput("星际")
        compose.onNodeWithText("搜索").performClick()
        waitFor("星际边界")
        compose.onNodeWithText("星际边界").performClick()
        // Lets the click's callback run before the id is checked.
        compose.waitForIdle()
        assertEquals("102", opened)
        // Back to the start page: the word is in the history; searching it again keeps one entry.
        compose.onNodeWithContentDescription("清空输入").performClick()
        waitFor("星际")
        compose.onNodeWithText("星际").performClick()
        waitFor("星际边界")
        compose.onNodeWithContentDescription("清空输入").performClick()
        waitFor("搜索历史")
        // Exactly one node reading 星际 means the repeated search did not add a second history
        // entry.
        assertEquals(1, compose.onAllNodes(hasText("星际")).fetchSemanticsNodes().size)
        compose.onNodeWithContentDescription("删除星际").performClick()
        // With its one entry gone, the history header itself must leave the screen; otherwise the
        // wait fails after 5 s.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("搜索历史")).fetchSemanticsNodes().isEmpty() }
    }
}
