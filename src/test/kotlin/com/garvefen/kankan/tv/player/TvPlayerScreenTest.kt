/*
 * Plays episode 1 of video 201 from source qq in TvPlayerScreen and drives it with D-pad keys
 * only. Once the player has loaded the sample media, focus moves along the toolbar to 选集 and
 * through the episode grid to 第3集. It then moves to the speed panel to choose 2.5x, which must
 * reach the player. Back closes the panel and hides the controls, OK toggles play, and ← seeks.
 */
package com.garvefen.kankan.tv.player

import android.app.Application
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import com.garvefen.kankan.core.player.PlayerSessionRegistry
import com.garvefen.kankan.feature.ScreenTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "television")
@OptIn(ExperimentalTestApi::class)
class TvPlayerScreenTest : ScreenTest() {
    /**
     * Each letter maps to one key, and an unknown letter throws through getValue; Compose idles
     * after every press.
     */
    private fun press(keys: String) = keys.forEach { c ->
        val key = mapOf('R' to Key.DirectionRight, 'L' to Key.DirectionLeft, 'O' to Key.DirectionCenter, 'B' to Key.Back, 'D' to Key.DirectionDown).getValue(c)
        compose.onRoot().performKeyInput { pressKey(key) }
        compose.waitForIdle()
    }

    private fun waitForPart(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun waitFocused(text: String) = compose.waitUntil(10_000) { focusedText() == text }

    /** The text under the focused node. */
    private fun focusedText() = compose.onAllNodes(isFocused()).fetchSemanticsNodes().flatMap { node ->
        node.children.mapNotNull { it.config.getOrElseNullable(SemanticsProperties.Text) { null } }.flatten()
    }.joinToString { it.text }

    /** Presses [key] (→ by default) until [text] has focus, then OK. */
    private fun moveTo(text: String, key: String = "R") {
        // Stops pressing after 8 steps; OK is then sent wherever focus happens to be.
        repeat(8) { if (focusedText() != text) press(key) }
        press("O")
    }

    @Test
    fun playsTheEpisodeDrawerSwitchesEpisodeAndSpeedKeysToggleAndSeek() {
        // Turns off autoPlayNext before composing, so the episode changes seen below come from the
        // keys.
        runBlocking { container.settings.update { it.copy(autoPlayNext = false) } }
        compose.setContent { TvPlayerScreen(container, "201", "qq", 1, onBack = {}, onOpenDetail = {}, onWatchTogether = {}) }
        compose.waitUntil(10_000) {
            // The main looper runs the player's load only while Compose idles.
            compose.waitForIdle()
            // A null URI gives the string null here, so the check stays false until a media item
            // is loaded.
            PlayerSessionRegistry.player?.currentMediaItem?.localConfiguration?.uri.toString().endsWith("/media/sample.mp4")
        }
        waitForPart("第1集  ·  腾讯线")

        // D-pad right through the toolbar to 选集, then through the episode grid to 第3集.
        moveTo("选集")
        waitFocused("第1集")
        moveTo("第3集")
        waitForPart("第3集  ·  腾讯线")
        moveTo("倍速 1.0x")
        waitFocused("1.0x")
        // ↓ walks down the speed list to 2.5x.
        moveTo("2.5x", "D")
        waitFor("当前 2.5x")
        assertEquals(2.5f, PlayerSessionRegistry.player!!.playbackParameters.speed)
        press("B")
        waitFor("倍速 2.5x")

        press("B") // hides the controls
        waitGone("倍速 2.5x")
        // Read before OK so the assertion below can expect the opposite play intent.
        val wasPlaying = PlayerSessionRegistry.player!!.isPlaying
        press("O") // toggles play/pause and brings the controls back
        waitFor("倍速 2.5x")
        assertEquals(!wasPlaying, PlayerSessionRegistry.player!!.playWhenReady)
        // Back hides the controls again, and ← then seeks back, shown as 快退.
        press("BL")
        waitForPart("快退")
    }
}

