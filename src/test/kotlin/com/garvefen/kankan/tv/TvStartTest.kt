/*
 * Boots the real MainActivity under XjkApp on a television configuration and waits for the rail's
 * TV 大屏版 label and the 热播电影 lane. One HiveApi server is started for the whole class. Its address
 * reaches the app through system properties that are set before any test runs and cleared after
 * all of them.
 */
package com.garvefen.kankan.tv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.garvefen.kankan.MainActivity
import com.garvefen.kankan.XjkApp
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
@Config(application = XjkApp::class, qualifiers = "w960dp-h540dp-television")
class TvStartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun onATvTheStartShowsTheRailAndTheHomeLanes() {
        compose.waitUntil(10_000) { listOf("TV 大屏版", "热播电影").all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
    }

    companion object {
        private lateinit var api: HiveApi
        /**
         * Each property name is the preferences file name and a key, joined by a dot.
         */
        private val keys = listOf(DataModule.KEY_API_BASE, HiveConfig.KEY_OSS_BASE, UpdateController.KEY_UPDATE_URL).map { "${EndpointSettings.PREFS}.$it" }

        /** The app builds its container before any test code runs, so the addresses go in as properties. */
        @JvmStatic @BeforeClass fun pointAtStandIns() {
            api = HiveApi().start()
            // The update URL key gets the manifest path on the server; the other two keys get its
            // base.
            keys.forEach { System.setProperty(it, if (it.endsWith(UpdateController.KEY_UPDATE_URL)) "${api.base}/update.json" else api.base) }
        }

        @JvmStatic @AfterClass fun stop() {
            keys.forEach { System.clearProperty(it) }
            api.close()
        }
    }
}
