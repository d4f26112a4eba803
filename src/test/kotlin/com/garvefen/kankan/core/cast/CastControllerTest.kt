package com.garvefen.kankan.core.cast

import android.app.Application
import com.garvefen.kankan.core.data.local.SettingsRepositoryImpl
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import mockwebserver3.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.DlnaTv
import stubs.MediaFiles
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CastControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val tv = DlnaTv()

    /** Media that answers only a request carrying the title's Referer. */
    private val media = StubServer { request ->
        if (request.headers["Referer"] != REFERER) MockResponse.Builder().code(403).build()
        else MediaFiles.respond(request) ?: MockResponse.Builder().code(404).build()
    }.start()
    /**
     * SupervisorJob keeps one failed child from cancelling the controller's other work; tearDown
     * cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cast: CastController

    init {
        // commit writes synchronously, so these values are in place before CastController is built
        // two lines below.
        context.getSharedPreferences("xjk_endpoints", 0).edit()
            .putString(SsdpDiscovery.KEY_SSDP_GROUP, "127.0.0.1")
            .putString(SsdpDiscovery.KEY_SSDP_PORT, tv.ssdpPort.toString())
            .putString(CastRelayServer.KEY_ADVERTISED_ADDRESS, "127.0.0.1")
            .commit()
        val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; explicitNulls = false }
        cast = CastController(context, SettingsRepositoryImpl(context, json), scope)
    }

    @After
    fun tearDown() {
        // Closed in order: the controller first, then its scope, then the servers it talks to.
        cast.close()
        scope.cancel()
        tv.close()
        media.close()
    }

    /**
     * Returns the first state that passes test and times out after timeoutMs; control calls update
     * state asynchronously, so their results must be awaited.
     */
    private fun awaitState(timeoutMs: Long = 5_000, test: (CastState) -> Boolean): CastState =
        runBlocking { withTimeout(timeoutMs) { cast.state.first(test) } }

    /**
     * Connects to the TV by address and fails at once if that is refused, then casts path from the
     * media server under the title 第1集 with the given headers.
     */
    private fun connectAndCast(path: String, headers: Map<String, String> = emptyMap()) = runBlocking {
        assertTrue(cast.connectManual(tv.address))
        cast.cast(CastMedia.fromPlayback("${media.base}$path", headers), "第1集")
    }

    @Test
    fun scanFindsTheTv() {
        val found = runBlocking { cast.scan(1_000) }
        assertEquals(listOf("Stub TV"), found.map { it.name })
        assertEquals(tv.address, found.single().address)
    }

    @Test
    fun addingTheTvByAddressConnects() {
        assertTrue(runBlocking { cast.connectManual(tv.address) })
        assertEquals("Stub TV", (cast.state.value as CastState.Casting).device.displayName)
    }

    @Test
    fun hlsWithHeadersIsPulledThroughTheRelay() {
        connectAndCast("/media/hls/index.m3u8", mapOf("Referer" to REFERER))
        val state = cast.state.value as CastState.Casting
        assertTrue(state.viaRelay && state.playing)
        // A relayed cast hands the TV a loopback URL ending in master.m3u8 instead of the media
        // server's index.m3u8, and the TV pulls that playlist and then a .ts segment through it.
        assertTrue(tv.uri, tv.uri.startsWith("http://127.0.0.1:") && tv.uri.endsWith("/master.m3u8"))
        assertEquals("第1集", tv.title)
        assertTrue(tv.fetched.toString(), tv.fetched[0].endsWith("/master.m3u8") && tv.fetched[1].endsWith(".ts"))
    }

    @Test
    fun controlsShowInState() {
        connectAndCast("/media/sample.mp4", mapOf("Referer" to REFERER))
        cast.pause()
        awaitState { it is CastState.Casting && !it.playing }
        cast.play()
        awaitState { it is CastState.Casting && it.playing }
        cast.seekTo(65_000)
        awaitState { it is CastState.Casting && it.positionMs == 65_000L }
        cast.stopCasting()
        // stopCasting sets Idle at once, but the TV reaches STOPPED later, hence the polling.
        assertEquals(CastState.Idle, cast.state.value)
        runBlocking { withTimeout(5_000) { while (tv.transportState != "STOPPED") kotlinx.coroutines.delay(20) } }
    }

    @Test
    fun stoppingWhileTheTvStillLoadsLeavesCastingStopped() {
        val asked = CountDownLatch(1)
        val answer = CountDownLatch(1)
        // Media the TV may pull without headers, answered only once casting has been stopped.
        val slow = StubServer { request ->
            asked.countDown()
            answer.await(5, TimeUnit.SECONDS)
            MediaFiles.respond(request) ?: MockResponse.Builder().code(404).build()
        }.start()
        try {
            assertTrue(runBlocking { cast.connectManual(tv.address) })
            // cast runs on the scope so the test can stop casting while the TV is still blocked
            // loading the slow media.
            val casting = scope.launch { cast.cast(CastMedia.fromPlayback("${slow.base}/media/sample.mp4"), "第1集") }
            assertTrue(asked.await(5, TimeUnit.SECONDS))
            cast.stopCasting()
            answer.countDown()
            runBlocking { casting.join() }
            // The state must stay Idle even after the TV's load finishes, instead of going back to
            // Casting.
            assertEquals(CastState.Idle, cast.state.value)
        } finally {
            slow.close()
        }
    }

    @Test
    fun mediaTheTvCannotLoadEndsInError() {
        // Without headers the TV is handed the address itself, and the media refuses it.
        connectAndCast("/media/sample.mp4")
        val state = cast.state.value
        assertTrue(state.toString(), state is CastState.Error && state.message.contains("716"))
    }

    @Test
    fun tvThatStopsAnsweringEndsInError() {
        connectAndCast("/media/sample.mp4", mapOf("Referer" to REFERER))
        tv.close()
        // Losing the TV is noticed only some time later, hence the longer 10 s wait.
        awaitState(10_000) { it is CastState.Error }
    }

    private companion object {
        const val REFERER = "http://127.0.0.1/title/1"
    }
}
