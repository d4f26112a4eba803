/*
 * Drives the player screen and its gesture layer with a container whose API base points at a
 * HiveApi server, and whose SSDP group, SSDP port and advertised address point at a local DlnaTv
 * on 127.0.0.1. The container is built during construction, after those preferences are committed.
 * tearDown resets the settings, then closes the container, the TV and the server. The tests cover
 * enqueuing a download, casting the playing episode to the TV, handing the player to
 * PlaybackService for background audio, and gesture callbacks that must follow recomposition.
 */
package com.garvefen.kankan.feature.player

import android.app.Application
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.garvefen.kankan.core.cast.CastRelayServer
import com.garvefen.kankan.core.cast.SsdpDiscovery
import com.garvefen.kankan.core.data.DataModule
import com.garvefen.kankan.core.domain.AppSettings
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.ui.theme.XjkTheme
import com.garvefen.kankan.core.player.PlaybackService
import com.garvefen.kankan.core.player.PlayerSessionRegistry
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DlnaTv
import stubs.HiveApi

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val api = HiveApi().start()
    private val tv = DlnaTv()
    /**
     * Created in a property initializer, after api and tv, so the server address and the TV's SSDP
     * port exist before the preferences are written.
     */
    private val container = run {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("xjk_endpoints", 0).edit()
            .putString(DataModule.KEY_API_BASE, api.base)
            .putString(SsdpDiscovery.KEY_SSDP_GROUP, "127.0.0.1")
            .putString(SsdpDiscovery.KEY_SSDP_PORT, tv.ssdpPort.toString())
            .putString(CastRelayServer.KEY_ADVERTISED_ADDRESS, "127.0.0.1")
            .commit()
        AppContainer(context)
    }

    @After
    fun tearDown() {
        // The settings store outlives the test's app, so what a test sets is put back.
        runBlocking { container.settings.update { AppSettings() } }
        container.close()
        tv.close()
        api.close()
    }

    private fun open(vodId: String) {
        compose.setContent { XjkTheme { PlayerScreen(container, vodId, "", 0, onBack = {}) } }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun downloadOptionsEnqueueTheEpisode() {
        open("102")
        waitForText("下载")
        compose.onNodeWithText("下载").performClick()
        // The 1 in 开始下载（1） is the one selected episode, which becomes the single (102, 1) task
        // asserted below.
        waitForText("开始下载（1）")
        compose.onNodeWithText("开始下载（1）").performClick()
        compose.waitUntil(10_000) { container.downloads.tasks.value.isNotEmpty() }
        assertEquals(listOf("102" to 1), container.downloads.tasks.value.map { it.vodId to it.episodeIndex })
    }

    @Test
    fun castSheetSendsThePlayingEpisodeToTheTv() {
        open("102")
        waitForText("星际边界 正片")
        // The cast button is found by its content description; the device list then shows the TV
        // that answered discovery as Stub TV.
        compose.onNodeWithContentDescription("投屏").performClick()
        waitForText("Stub TV")
        compose.onNodeWithText("Stub TV").performClick()
        waitForText("开始投屏")
        compose.onNodeWithText("开始投屏").performClick()
        // tv.uri stays blank until the TV has received a media URI, so this waits for the send
        // itself.
        compose.waitUntil(10_000) { tv.uri.isNotBlank() }
        assertEquals("星际边界 正片", tv.title)
    }

    @Test
    fun backgroundAudioHandsTheRegisteredPlayerToPlaybackService() {
        runBlocking { container.settings.update { it.copy(backgroundPlay = true) } }
        open("102")
        compose.waitUntil(10_000) {
            // peekNextStartedService returns the next recorded service start without consuming it;
            // the wait ends once that start targets PlaybackService.
            shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()?.component?.className == PlaybackService::class.java.name
        }
        // A non-null PlayerSessionRegistry.player shows the player was registered for the service
        // to take over.
        assertNotNull(PlayerSessionRegistry.player)
    }

    @Test
    fun gesturesCallTheCallbacksOfTheLatestComposition() {
        // This is Compose state, so assigning it recomposes the content and creates new callbacks
        // that capture the new value.
        var episode by mutableStateOf(1)
        val calls = mutableListOf<String>()
        compose.setContent {
            // Read once per composition, so each lambda below records the episode of the
            // composition that created it.
            val current = episode
            PlayerGestureLayer(
                enabled = true, positionMs = 0L, durationMs = 600_000L, brightness = 0.5f, volume = 0.5f, isPlaying = true,
                onBrightness = {}, onVolume = {}, onTap = { calls += "tap $current" }, onTogglePlay = {},
                onSeekStart = {}, onSeekPreview = {}, onSeekCommit = { calls += "seek $current" }, onSeekEnd = {},
                onLongPressStart = {}, onLongPressEnd = {}, modifier = Modifier.fillMaxSize().testTag("gestures"),
            )
        }
        // The first touch starts the detectors; the episode changes after that.
        compose.onNodeWithTag("gestures").performTouchInput { click() }
        // Moves the test clock a full second past the tap, so the next click counts as a separate
        // tap.
        compose.mainClock.advanceTimeBy(1_000)
        episode = 2
        compose.waitForIdle()
        compose.onNodeWithTag("gestures").performTouchInput { click() }
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithTag("gestures").performTouchInput { swipeRight() }
        compose.waitForIdle()
        // The later tap and seek both report episode 2, so detectors started while episode 1 was
        // shown must call the latest lambdas and not the ones captured at first.
        assertEquals(listOf("tap 1", "tap 2", "seek 2"), calls)
    }
}
