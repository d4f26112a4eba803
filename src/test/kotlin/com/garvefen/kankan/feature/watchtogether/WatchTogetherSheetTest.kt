/*
 * Checks that the phone player's 一起看 sheet creates a room on a local WatchTogetherService and
 * shows the room's code. The service address goes into the endpoint preferences before
 * PlayerScreen is composed for video 103. The main looper is then advanced until the player
 * reports playing, and the sheet is opened and its create button pressed. The controller's state
 * is polled in real time until it is InRoom, after which the room code and the host label must be
 * on screen.
 */
package com.garvefen.kankan.feature.watchtogether

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garvefen.kankan.core.network.EndpointSettings
import com.garvefen.kankan.core.watchtogether.VideoTogetherApi
import com.garvefen.kankan.core.watchtogether.WatchTogetherState
import com.garvefen.kankan.core.player.PlayerSessionRegistry
import com.garvefen.kankan.feature.ScreenTest
import com.garvefen.kankan.feature.player.PlayerScreen
import com.garvefen.kankan.ui.theme.XjkTheme
import org.junit.After
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.WatchTogetherService

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WatchTogetherSheetTest : ScreenTest() {
    /**
     * JUnit builds a new test instance per test, so each test gets its own service, closed after
     * it.
     */
    private val service = WatchTogetherService()

    @After fun stopService() = service.close()

    @Test fun createsARoomFromThePlayingPlayerAndShowsItsCode() {
        // commit() writes synchronously, so the address is in place before anything composed below
        // reads it.
        context.getSharedPreferences(EndpointSettings.PREFS, 0).edit().putString(VideoTogetherApi.KEY_BASES, service.base).commit()
        val controller = container.watchTogether
        compose.setContent { XjkTheme { PlayerScreen(container, "103", "", 0, onBack = {}) } }
        // The player's clock is the main looper's.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); PlayerSessionRegistry.player?.isPlaying == true }
        compose.onAllNodesWithText("一起看")[0].performClick()
        waitFor("创建房间")
        // The mode pill and the main button both read 创建房间; the button comes last.
        compose.onAllNodesWithText("创建房间")[1].performClick()
        // The controller runs on the main looper; run it in real time, without compose's clock
        // moving its reply timeout forward.
        val end = System.currentTimeMillis() + 10_000
        while (controller.state.value !is WatchTogetherState.InRoom && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // When the wait runs out, the failure message carries whatever state the controller
        // reached.
        val room = controller.state.value as? WatchTogetherState.InRoom ?: throw AssertionError("${controller.state.value}")
        compose.onNodeWithText(room.code).assertExists()
        compose.onNodeWithText("我是房主").assertExists()
    }
}
