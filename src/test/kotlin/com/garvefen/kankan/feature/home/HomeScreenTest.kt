package com.garvefen.kankan.feature.home

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.garvefen.kankan.core.data.DataModule
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.WatchRecord
import com.garvefen.kankan.core.source.hive.HiveConfig
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.ui.theme.XjkTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.HiveApi

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val api = HiveApi().start()
    private val container = RuntimeEnvironment.getApplication().let { app ->
        app.getSharedPreferences("xjk_endpoints", 0).edit()
            .putString(DataModule.KEY_API_BASE, api.base).putString(HiveConfig.KEY_OSS_BASE, api.base).commit()
        // A user past the one-time legacy clean-up, so the record below stays.
        app.getSharedPreferences("hive_migration", 0).edit().putBoolean("legacy_cleared_v2", true).commit()
        AppContainer(app)
    }

    @After
    fun tearDown() {
        container.close()
        api.close()
    }

    private fun show(onPlay: (String, String, Int) -> Unit = { _, _, _ -> }) = compose.setContent {
        XjkTheme { HomeScreen(container, {}, {}, {}, {}, onPlay) }
    }

    private fun list() = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun homeShowsTabsDecoratedSectionsAndContinueWatching() {
        runBlocking { container.history.upsert(WatchRecord(Video("203", "东京夜话"), "qq", episodeIndex = 2, positionMs = 60_000, durationMs = 120_000)) }
        var played: Triple<String, String, Int>? = null
        show { id, source, episode -> played = Triple(id, source, episode) }
        waitForText("第2集")
        compose.onNodeWithText("电视剧").assertExists()
        compose.onNodeWithText("第2集").performClick()
        assertEquals(Triple("203", "qq", 2), played)
        list().performScrollToNode(hasText("热播电影"))
    }

    @Test
    fun categoryFilterThenLoadMoreAddsTheNextPage() {
        show()
        waitForText("电影")
        compose.onNodeWithText("电影").performClick()
        waitForText("最热")
        compose.onNodeWithText("最热").performClick()
        waitForText("时间旅人")
        // Scrolling to the end of the first page (20 by hits) asks for page two.
        compose.waitUntil(10_000) {
            list().performTouchInput { swipeUp() }
            compose.onAllNodes(hasText("长河落日")).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
