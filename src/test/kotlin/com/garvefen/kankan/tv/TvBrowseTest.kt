/*
 * Runs TvAppRoot on a 960×540dp television configuration against the api server from ScreenTest.
 * One test walks the side rail from the home lanes to a category, its 最热 filter and the ranking
 * page. The other makes the first request for page 2 of a category fail, then checks that the
 * grid's footer asks again and that the grid reaches its last item.
 */
package com.garvefen.kankan.tv

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.navigation.compose.rememberNavController
import com.garvefen.kankan.core.network.EndpointSettings
import com.garvefen.kankan.core.update.UpdateController
import com.garvefen.kankan.feature.ScreenTest
import java.util.concurrent.atomic.AtomicInteger
import mockwebserver3.MockResponse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-television")
class TvBrowseTest : ScreenTest() {
    @Before
    fun askTheStandInForUpdates() {
        // The silent update check asks the stand-in (no manifest there), not the built-in address.
        context.getSharedPreferences(EndpointSettings.PREFS, 0).edit().putString(UpdateController.KEY_UPDATE_URL, "${api.base}/update.json").commit()
    }

    @Test
    fun railLeadsFromHomeLanesToACategoryFilterAndTheRanking() {
        compose.setContent { TvAppRoot(container, rememberNavController()) }
        waitFor("热播电影")
        compose.onNodeWithText("电影").performClick()
        waitFor("最热")
        compose.onNodeWithText("最热").performClick()
        waitFor("时间旅人")
        compose.onNodeWithText("排行榜").performClick()
        waitFor("分类热度榜 · 每日更新")
    }

    @Test
    fun aNextPageThatFailedIsAskedForAgainFromTheGridsFooter() {
        // The first ask for page 2 fails; the next one is answered.
        val pageTwoAsks = AtomicInteger()
        // Keeps the normal handler so every other request is still answered by it.
        val category = api.routes.getValue(CATEGORY)
        api.routes[CATEGORY] = { r ->
            if (r.url.queryParameter("page") == "2" && pageTwoAsks.incrementAndGet() == 1) MockResponse.Builder().code(500).build()
            else category(r)
        }
        compose.setContent { TvAppRoot(container, rememberNavController()) }
        waitFor("热播电影")
        compose.onNodeWithText("电影").performClick()
        // Requiring a vertical scroll range as well as scroll-to-index picks out the vertically
        // scrolling grid.
        val grid = hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
        compose.waitUntil(10_000) { compose.onAllNodes(grid).fetchSemanticsNodes().isNotEmpty() }
        // Scrolling this far into the first page makes the grid ask for page 2, which the route
        // above answers with 500.
        compose.onNode(grid).performScrollToIndex(20)
        // Once the failure is in, the footer asks for page 2 again when it is pressed.
        compose.waitUntil(10_000) {
            // The click is tried only while one request has been made, so a later press cannot ask
            // a third time. runCatching covers a footer that is not composed yet.
            if (pageTwoAsks.get() == 1) runCatching { compose.onNodeWithText("继续向下加载").performClick() }
            pageTwoAsks.get() == 2
        }
        // Page 2 holds the category's last 3 videos: the grid then scrolls to its end.
        compose.waitUntil(10_000) { runCatching { compose.onNode(grid).performScrollToIndex(23) }.isSuccess }
        waitFor("没有更多了")
    }

    private companion object {
        const val CATEGORY = "/api/proto/v5/drama/category"
    }
}
