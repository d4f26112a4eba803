package com.garvefen.kankan.tv.watchtogether

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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
            val state by container.watchTogether.state.collectAsState()
            TvWatchTogetherDialog(
                state, visible = true, nickname = "客厅", onDismiss = {},
                // On a real dispatcher: the room's join waits in real time, not on the test's frame clock.
                onCreate = { name -> CoroutineScope(Dispatchers.IO).launch { container.watchTogether.createRoom(name) } },
                onJoin = { _, _ -> }, onLeave = {}, onFollowVideo = { _, _, _ -> },
            )
        }
        compose.waitUntil(5_000) { compose.onAllNodes(isFocused() and hasAnyDescendant(hasText("创建房间"))).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(isRoot()).onLast().performKeyInput { pressKey(Key.DirectionCenter) }
        // Polled without idling the main looper, which the join's socket reply does not need.
        val deadline = System.currentTimeMillis() + 10_000
        while (container.watchTogether.state.value !is WatchTogetherState.InRoom && System.currentTimeMillis() < deadline) Thread.sleep(50)
        waitFor("退出房间")
    }
}
