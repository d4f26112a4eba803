/*
 * Launches MainActivity under XjkApp with the API, OSS and update addresses routed to a local
 * HiveApi server. It then checks the three bottom tabs and waits up to 10 s for the home feed's
 * 热播电影 section.
 */
package com.garvefen.kankan

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.garvefen.kankan.core.data.DataModule
import com.garvefen.kankan.core.network.EndpointSettings
import com.garvefen.kankan.core.source.hive.HiveConfig
import com.garvefen.kankan.core.update.UpdateController
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.HiveApi

@RunWith(RobolectricTestRunner::class)
@Config(application = XjkApp::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsTheBottomTabsAndTheHomeFeed() {
        listOf("首页", "排行榜", "我的").forEach { compose.onNodeWithText(it).assertExists() }
        // The feed loads asynchronously, so the test polls the semantics tree instead of asserting
        // at once.
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodesWithText("热播电影").fetchSemanticsNodes().isNotEmpty() }
    }

    companion object {
        private lateinit var api: HiveApi

        /** The app builds its container before any test code runs, so the addresses go in as properties. */
        private val keys = listOf(DataModule.KEY_API_BASE, HiveConfig.KEY_OSS_BASE, UpdateController.KEY_UPDATE_URL)
            .map { "${EndpointSettings.PREFS}.$it" }

        @JvmStatic @BeforeClass fun pointAtStandIns() {
            api = HiveApi().start()
            // Each property is named PREFS.key; the update key gets the server base plus
            // /update.json, and the API and OSS keys get the bare base.
            keys.forEach { System.setProperty(it, api.base + if (it.endsWith(UpdateController.KEY_UPDATE_URL)) "/update.json" else "") }
        }

        @JvmStatic @AfterClass fun stop() {
            keys.forEach { System.clearProperty(it) }
            api.close()
        }
    }
}
