/*
 * Runs two WatchTogetherController instances, host and guest, against a local
 * WatchTogetherService, so room creation, joining, syncing, leaving and dissolving are seen from
 * both sides. Each controller gets its own VideoTogetherApi, socket and NicknameStore, but they
 * share the single-threaded scope and the OkHttpClient. The service base is stored in prefs before
 * each test. Players are simple SyncTarget objects whose fields the test reads and writes, and
 * waitFor polls them while running main-looper work.
 */
package com.garvefen.kankan.core.watchtogether

import android.app.Application
import android.os.Looper
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.WatchTogetherService

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WatchTogetherControllerTest {
    private val service = WatchTogetherService()
    /**
     * limitedParallelism(1) runs the coroutines of both controllers and their sockets one at a
     * time on Default.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    private val http = OkHttpClient()
    private val context = RuntimeEnvironment.getApplication()

    @Before fun pointAtStandIn() {
        context.getSharedPreferences("xjk_endpoints", 0).edit().putString(VideoTogetherApi.KEY_BASES, service.base).commit()
    }

    @After fun stop() {
        scope.cancel()
        service.close()
    }

    private fun controller() = WatchTogetherController(
        appScope = scope,
        api = VideoTogetherApi(context, http = http, json = watchTogetherJson),
        socket = VideoTogetherSocket(http, scope = scope),
        nicknameStore = NicknameStore(context),
    )

    private fun WatchTogetherController.room() = state.value as? WatchTogetherState.InRoom

    /**
     * Fails with "timed out" after 10 s. Each pass sleeps 50 ms and then runs pending main-looper
     * work, without which the controller's play, pause and seek calls on the players would not
     * happen.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
            // The controller drives and reads its target on the main thread.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** A player that keeps what it is told; a stand-in SyncTarget for a room's other end. */
    internal class Player(@Volatile var pos: Long = 0, @Volatile var playing: Boolean = false) : SyncTarget {
        override fun currentPositionMs() = pos
        override fun durationMs() = 600_000L
        override fun isPlaying() = playing
        override fun play() { playing = true }
        override fun pause() { playing = false }
        override fun seekTo(ms: Long) { pos = ms }
        @Volatile override var rate = 1f
    }

    @Test fun guestSeesAndFollowsTheHost() = runBlocking {
        // of returns a nullable key, hence the !!; both sides attach the same key, so the guest's
        // room reports it as hostVideo.
        val video = WatchTogetherVideoKey.of("vod 1", "源", 2)!!
        val hostPlayer = Player(pos = 42_000, playing = true)
        val host = controller().apply { attach(hostPlayer, video, "第2集") }
        // createRoom and joinRoom return a Result; getOrThrow fails the test on any failure.
        val code = host.createRoom("房主").getOrThrow().code
        assertTrue(RoomLink.isValid(code))

        val guestPlayer = Player()
        val guest = controller().apply { attach(guestPlayer, video) }
        val room = guest.joinRoom(code, "观众").getOrThrow()
        assertEquals(video, room.hostVideo)
        assertTrue(room.hostPlaying && room.hostPositionMs >= 42_000)
        // A 2,000 ms tolerance covers the host position moving on while it plays between the
        // report and the guest's seek.
        waitFor { guestPlayer.playing && abs(guestPlayer.pos - 42_000) < 2_000 }

        // The host player is changed directly rather than through the controller, yet the guest
        // must still end up paused at exactly 90,000 ms.
        hostPlayer.pause()
        hostPlayer.seekTo(90_000)
        waitFor { !guestPlayer.playing && guestPlayer.pos == 90_000L }
    }

    @Test fun guestLeavingDropsTheCount() = runBlocking {
        val host = controller()
        val code = host.createRoom("房主").getOrThrow().code
        val guest = controller()
        guest.joinRoom(code, "观众").getOrThrow()
        // The host's member count includes the host, so one guest makes 2.
        waitFor { host.room()?.members == 2 }
        guest.leave()
        assertEquals(WatchTogetherState.Idle, guest.state.value)
        waitFor { host.room()?.members == 1 }
    }

    @Test fun unknownCodeGivesAnError() = runBlocking {
        val guest = controller()
        // An unknown code fails the Result and leaves the guest in Error, holding the message and
        // the code it tried.
        assertTrue(guest.joinRoom("NOPE42", "观众").isFailure)
        assertEquals(WatchTogetherState.Error("房间不存在", "NOPE42"), guest.state.value)
    }

    @Test fun hostLeavingDissolvesTheRoom() = runBlocking {
        val hostPlayer = Player()
        val host = controller().apply { attach(hostPlayer, null) }
        val code = host.createRoom("房主").getOrThrow().code
        val guest = controller()
        guest.joinRoom(code, "观众").getOrThrow()
        // Once the host's player is reported over the socket, the room is the host's.
        hostPlayer.pos = 5_000
        waitFor { (guest.room()?.hostPositionMs ?: 0) >= 5_000 }
        // UNDISPATCHED starts collecting right away, before host.leave(), so the dissolve event
        // cannot slip past the collector.
        val event = async(start = CoroutineStart.UNDISPATCHED) { guest.events.first() }
        host.leave()
        assertTrue(withTimeout(10_000) { event.await() } is WatchTogetherEvent.RoomDissolved)
        // After the dissolve event the guest is back in Idle.
        assertEquals(WatchTogetherState.Idle, guest.state.value)
    }
}
