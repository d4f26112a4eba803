/*
 * Renders RankingScreen under Robolectric and waits for the first category's list. It then
 * switches to the 动漫 tab and clicks an entry there, expecting the screen to hand that entry's id
 * to its open callback.
 */
package com.garvefen.kankan.feature.ranking

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garvefen.kankan.feature.ScreenTest
import com.garvefen.kankan.ui.theme.XjkTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RankingScreenTest : ScreenTest() {
    @Test
    fun showsTheRankingOfEachCategoryAndOpensAnItem() {
        // Holds the id passed to the callback; it stays null unless a click reaches it.
        var opened: String? = null
        compose.setContent { XjkTheme { RankingScreen(container) { opened = it } } }
        waitFor("时间旅人")
        compose.onNodeWithText("动漫").performClick()
        waitFor("星之子")
        compose.onNodeWithText("星之子").performClick()
        assertEquals("303", opened)
    }
}
