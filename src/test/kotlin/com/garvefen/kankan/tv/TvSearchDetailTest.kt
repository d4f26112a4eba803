/*
 * Composes TvSearchScreen until a result is chosen, then swaps to TvDetailScreen for that id
 * inside the same setContent. The test types T on the on-screen keyboard, searches and opens 时间旅人.
 * It then picks the 高清线 source and the 正片 episode chip, and checks the three values the detail
 * screen passes on.
 */
package com.garvefen.kankan.tv

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.garvefen.kankan.feature.ScreenTest
import com.garvefen.kankan.tv.detail.TvDetailScreen
import com.garvefen.kankan.tv.search.TvSearchScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-television")
class TvSearchDetailTest : ScreenTest() {
    @Test
    fun softKeyboardSearchOpensDetailThenAnEpisodeOfTheChosenSource() {
        // Compose state, so setting it from the search callback recomposes into the detail screen.
        var vodId by mutableStateOf<String?>(null)
        var played: Triple<String, Int, Long>? = null
        compose.setContent {
            val id = vodId
            if (id == null) TvSearchScreen(container, "", {}, { vodId = it })
            else TvDetailScreen(container, id, {}, { s, e, p -> played = Triple(s, e, p) }, {})
        }
        // The keyboard opens by itself; "T" finds Tom Hale's two films.
        compose.onNodeWithText("T").performClick()
        // More than one node reads 搜索; the last of them is clicked.
        compose.onAllNodesWithText("搜索").onLast().performClick()
        waitFor("时间旅人")
        compose.onNodeWithText("时间旅人").performClick()
        waitFor("高清线")
        compose.onNodeWithText("高清线").performClick()
        // Below the fold of a 540dp screen, so the chip is clicked through its semantics action.
        compose.onNodeWithText("正片").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        // Expected: source key hls for the chosen line, episode 1 and a start position of 0.
        assertEquals(Triple("hls", 1, 0L), played)
    }
}
