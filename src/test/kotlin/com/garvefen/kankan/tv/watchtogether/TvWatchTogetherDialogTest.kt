package com.garvefen.kankan.tv.watchtogether

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import com.garvefen.kankan.core.watchtogether.VideoTogetherApi
import com.garvefen.kankan.core.watchtogether.WatchTogetherState
import com.garvefen.kankan.feature.ScreenTest
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.WatchTogetherService

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "television")
@OptIn(ExperimentalTestApi::class)
class TvWatchTogetherDialogTest : ScreenTest() {
    @Test
    fun watchTogetherDialogCreatesARoom() = WatchTogetherService().use { service ->
        context.getSharedPreferences("xjk_endpoints", 0).edit().putString(VideoTogetherApi.KEY_BASES, service.base).commit()
        compose.setContent {
            val scope = rememberCoroutineScope()
            val state by container.watchTogether.state.collectAsState()
            TvWatchTogetherDialog(
                state, visible = true, nickname = "客厅", onDismiss = {},
                onCreate = { name -> scope.launch { container.watchTogether.createRoom(name) } },
                onJoin = { _, _ -> }, onLeave = {}, onFollowVideo = { _, _, _ -> },
            )
        }
        compose.waitUntil(5_000) { compose.onAllNodes(isFocused() and hasAnyDescendant(hasText("创建房间"))).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(isRoot()).onLast().performKeyInput { pressKey(Key.DirectionCenter) }
        // The main looper runs only while Compose idles, and the room is entered from there.
        compose.waitUntil(10_000) { compose.waitForIdle(); container.watchTogether.state.value is WatchTogetherState.InRoom }
        waitFor("退出房间")
    }
}
