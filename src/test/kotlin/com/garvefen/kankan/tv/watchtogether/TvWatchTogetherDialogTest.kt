/*
 * Checks that the TV watch-together dialog creates a room on a local WatchTogetherService while
 * TvPlayerScreen plays video 103. The dialog stays out of the composition until the player reports
 * playing, and only then is it shown. Focus must settle on 创建房间, and OK there launches createRoom.
 * The test waits until the controller is InRoom and 退出房间 appears.
 */
package com.garvefen.kankan.tv.watchtogether

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import com.garvefen.kankan.core.player.PlayerSessionRegistry
import com.garvefen.kankan.core.watchtogether.VideoTogetherApi
import com.garvefen.kankan.core.watchtogether.WatchTogetherState
import com.garvefen.kankan.feature.ScreenTest
import com.garvefen.kankan.tv.player.TvPlayerScreen
import kotlinx.coroutines.launch
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.WatchTogetherService

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "television")
@OptIn(ExperimentalTestApi::class)
class TvWatchTogetherDialogTest : ScreenTest() {
    @Test
    fun watchTogetherDialogCreatesARoomWhileThePlayerPlays() = WatchTogetherService().use { service ->
        context.getSharedPreferences("xjk_endpoints", 0).edit().putString(VideoTogetherApi.KEY_BASES, service.base).commit()
        // Compose state: flipping it recomposes setContent with the dialog added.
        var playing by mutableStateOf(false)
        compose.setContent {
            TvPlayerScreen(container, "103", "", 0, onBack = {}, onOpenDetail = {}, onWatchTogether = {})
            if (!playing) return@setContent
            // createRoom is launched in a coroutine scope tied to this composition.
            val scope = rememberCoroutineScope()
            val state by container.watchTogether.state.collectAsState()
            TvWatchTogetherDialog(
                state, visible = true, nickname = "客厅", onDismiss = {},
                onCreate = { name -> scope.launch { container.watchTogether.createRoom(name) } },
                onJoin = { _, _ -> }, onLeave = {}, onFollowVideo = { _, _, _ -> },
            )
        }
        // The player's clock is the main looper's.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); PlayerSessionRegistry.player?.isPlaying == true }
        playing = true
        // OK is sent only once focus sits on the create entry.
        compose.waitUntil(5_000) { compose.onAllNodes(isFocused() and hasAnyDescendant(hasText("创建房间"))).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(isRoot()).onLast().performKeyInput { pressKey(Key.DirectionCenter) }
        // The main looper runs only while Compose idles, and the room is entered from there.
        compose.waitUntil(10_000) { compose.waitForIdle(); container.watchTogether.state.value is WatchTogetherState.InRoom }
        // The room's leave action appears once the dialog reflects InRoom.
        waitFor("退出房间")
    }
}
