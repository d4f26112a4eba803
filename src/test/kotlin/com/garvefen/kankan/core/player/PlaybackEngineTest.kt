/*
 * Runs PlaybackEngine against media from a local StubServer under Robolectric, waiting for the
 * player by stepping the main looper. One test loads an MP4 and checks the listener callbacks, and
 * one plays an HLS playlist with a disk cache limit set. A third checks that PlaybackService gives
 * out a session only once PlayerSessionRegistry holds a player. The registry is shared state, so
 * that test clears it before releasing the engine.
 */
package com.garvefen.kankan.core.player

import android.app.Application
import android.os.Bundle
import android.os.Looper
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.MediaFiles
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaybackEngineTest {
    @Test
    fun loadsTheStandInMp4AndReportsThroughItsListener() {
        val states = mutableListOf<Int>()
        var heights = emptyList<Int>()
        var error: PlaybackException? = null
        StubServer { MediaFiles.respond(it)!! }.start().use { server ->
            val engine = PlaybackEngine(ApplicationProvider.getApplicationContext())
            engine.setListener(object : PlaybackEngine.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) { states += playbackState }
                override fun onIsPlayingChanged(isPlaying: Boolean) {}
                override fun onPlayerError(e: PlaybackException) { error = e }
                override fun onTracksChanged(videoHeights: List<Int>) { heights = videoHeights }
            })
            engine.load(MediaSpec(url = "${server.base}/media/sample.mp4", format = "mp4", title = "sample"))
            // Stops waiting as soon as READY or an error appears, so the error assertion below
            // reports the failure itself rather than a timeout.
            idleUntil { Player.STATE_READY in states || error != null }
            assertEquals(null, error)
            // BUFFERING must be the first state reported, ahead of READY.
            assertEquals(Player.STATE_BUFFERING, states.first())
            assertTrue(states.toString(), Player.STATE_READY in states)
            // Expects onTracksChanged to report exactly one video track, at a height of 90.
            assertEquals(listOf(90), heights)
            // The duration may be up to 100 ms either side of 3,000 ms.
            assertTrue(engine.player.duration in 2_900L..3_100L)
            engine.release()
        }
    }

    @Test
    fun encryptedHlsPlaysWithTheDiskCacheOn() {
        StubServer { MediaFiles.respond(it)!! }.start().use { server ->
            val engine = PlaybackEngine(ApplicationProvider.getApplicationContext(), PlaybackEngine.Config(diskCacheLimitMb = 64))
            engine.load(MediaSpec(url = "${server.base}/media/hls/index.m3u8", mediaId = "hls", title = "hls"))
            idleUntil { engine.player.playbackState == Player.STATE_READY || engine.player.playerError != null }
            assertEquals(null, engine.player.playerError)
            assertEquals(Player.STATE_READY, engine.player.playbackState)
            engine.release()
        }
    }

    /**
     * Polls with a 15 s deadline. Each round advances the paused main looper by 10 ms so that
     * callbacks posted there run, then sleeps 5 ms so background loading can progress. On timeout
     * it returns silently and leaves the failure to the caller's assertions.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    @Test
    fun playbackServiceServesTheRegisteredPlayerAndStopsWithoutOne() {
        val info = MediaSession.ControllerInfo.createTestOnlyControllerInfo("test", 0, 0, 0, 0, false, Bundle.EMPTY)
        // With no player registered, the service stops itself during create and returns no
        // session.
        val idle = Robolectric.buildService(PlaybackService::class.java).create().get()
        assertTrue(shadowOf(idle).isStoppedBySelf)
        assertNull(idle.onGetSession(info))

        val engine = PlaybackEngine(ApplicationProvider.getApplicationContext())
        // Registered before the service is created, so the service's session is built around this
        // player.
        PlayerSessionRegistry.setPlayer(engine.player)
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        assertSame(engine.player, service.get().onGetSession(info)?.player)
        service.destroy()
        // Cleared after destroy so the registered player does not carry over into other tests.
        PlayerSessionRegistry.setPlayer(null)
        engine.release()
    }
}
