/*
 * Tests PlayerViewModel directly, with no UI, against HiveApi and DanmakuApi servers, a Wi-Fi
 * network shadowed so downloads run, and a real AppContainer. open() builds each model in a shared
 * ViewModelStore, keyed by video id, source and episode. waitFor() polls by idling the main looper
 * in 20 ms steps for up to 15 seconds, because the model's work posts to that looper. The tests
 * cover choosing source and episode from history, switching between sources when one fails,
 * offline playback of downloads, history saving and auto-next, per-video speed, favourites,
 * danmaku, and watch-together in both directions. tearDown clears the store, resets the settings,
 * and closes the container and the servers.
 */
package com.garvefen.kankan.feature.player

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvefen.kankan.core.data.DataModule
import com.garvefen.kankan.core.domain.AppSettings
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.WatchRecord
import com.garvefen.kankan.core.download.DownloadRequest
import com.garvefen.kankan.core.download.DownloadStatus
import com.garvefen.kankan.core.player.PlaybackEngine
import com.garvefen.kankan.di.AppContainer
import java.time.Duration
import kotlin.math.abs
import com.garvefen.kankan.core.watchtogether.NicknameStore
import com.garvefen.kankan.core.watchtogether.VideoTogetherApi
import com.garvefen.kankan.core.watchtogether.VideoTogetherSocket
import com.garvefen.kankan.core.watchtogether.WatchTogetherController
import com.garvefen.kankan.core.watchtogether.WatchTogetherControllerTest
import com.garvefen.kankan.core.watchtogether.WatchTogetherState
import com.garvefen.kankan.core.watchtogether.WatchTogetherVideo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import mockwebserver3.MockResponse
import okhttp3.OkHttpClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.DanmakuApi
import stubs.HiveApi
import stubs.WatchTogetherService

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerViewModelTest {
    private val danmakuApi = DanmakuApi().start()
    /**
     * Links the two servers by setting danmuUrl to the DanmakuApi URL.
     */
    private val api = HiveApi().start().apply { danmuUrl = danmakuApi.url }
    private val context = RuntimeEnvironment.getApplication().apply {
        getSharedPreferences("xjk_endpoints", 0).edit().putString(DataModule.KEY_API_BASE, api.base).commit()
        // On Wi-Fi, so downloads run.
        val cm = getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
    /**
     * Kotlin runs property initializers in declaration order, so the endpoint and the Wi-Fi shadow
     * from context's apply block are in place before this container is built.
     */
    private val container = AppContainer(context)
    /**
     * Holds every model opened here; clearing it in tearDown runs each model's onCleared.
     */
    private val store = ViewModelStore()

    @After
    fun tearDown() {
        // Cleared first so the models are torn down while the container they use is still open.
        store.clear()
        // The settings store outlives the test's app, so what a test sets is put back.
        runBlocking { container.settings.update { AppSettings() } }
        container.close()
        api.close()
        danmakuApi.close()
    }

    private fun open(vodId: String, sourceKey: String = "", episode: Int = 0): PlayerViewModel =
        ViewModelProvider.create(store, viewModelFactory { initializer { PlayerViewModel(container, vodId, sourceKey, episode) } })[vodId + sourceKey + episode, PlayerViewModel::class]

    private fun <T> waitFor(read: () -> T, done: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            // Runs main-looper tasks due within the next 20 ms of looper time, then sleeps 20 ms
            // of real time so background work can advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val value = read()
            if (done(value)) return value
            // After 15 seconds, check throws IllegalStateException with the last value read.
            check(System.currentTimeMillis() < deadline) { "timed out: $value" }
            Thread.sleep(20)
        }
    }

    /**
     * A model counts as ready once a play URL has been resolved, whether from the network or from
     * a local file.
     */
    private fun PlayerViewModel.ready() = waitFor({ state.value }) { it.currentUrl.isNotBlank() }

    @Test
    fun openingPicksSourceAndEpisodeFromHistoryThenGoesToTheNextEpisode() {
        runBlocking {
            // History says source qq, named 腾讯线, episode 3, at 1.5 seconds; opening 201 with no
            // source or episode must pick these up.
            container.history.upsert(WatchRecord(Video("201", "山海长歌"), "qq", "腾讯线", 3, positionMs = 1_500))
            // The stand-in's episodes last 3 s; without auto-next the player stays on the one asked for.
            container.settings.update { it.copy(autoPlayNext = false) }
        }
        // A slow play address: the engine, handed over before the detail is in as the screen does, ticks meanwhile.
        val play = api.routes.getValue("/api/proto/v5/videoUsableUrl")
        // Delays each play-address reply by 1.5 seconds and then calls the saved handler, so
        // attachEngine below runs while the model is still waiting.
        api.routes["/api/proto/v5/videoUsableUrl"] = { Thread.sleep(1_500); play(it) }
        val vm = open("201")
        val engine = PlaybackEngine(context).also(vm::attachEngine)
        val s = vm.ready()
        assertEquals(listOf("qq", "3"), listOf(s.sourceKey, "${s.episodeIndex}"))
        assertTrue(s.currentUrl.endsWith("/media/sample.mp4"))
        // A position of at least 1,500 ms shows the engine resumed from the saved position.
        assertTrue(engine.player.currentPosition >= 1_500)
        waitFor({ vm.state.value.recommendations }) { it.isNotEmpty() }

        vm.nextEpisode()
        waitFor({ vm.state.value }) { it.episodeIndex == 4 && it.currentUrl.isNotBlank() && !it.isStreamLoading }
        // A position under 1,500 ms on episode 4 shows the saved position applied only to episode
        // 3.
        assertTrue(engine.player.currentPosition < 1_500)
        vm.releaseEngine(context, engine)
    }

    @Test
    fun aSourceWithoutAPlayAddressSwitchesToTheNextAndStopsWhenAllFail() {
        val play = api.routes.getValue("/api/proto/v5/videoUsableUrl")
        var failing = setOf("qq")
        api.routes["/api/proto/v5/videoUsableUrl"] = { r ->
            if (r.url.queryParameter("vodPlayFrom") in failing) MockResponse.Builder().code(503).build() else play(r)
        }
        val s = open("201", "qq", 1).ready()
        // qq fails, so the model moves to hls and plays its HLS playlist.
        assertEquals("hls", s.sourceKey)
        assertTrue(s.currentUrl.endsWith("/media/hls/index.m3u8"))

        failing = setOf("qq", "hls")
        val vm = open("202", "qq", 1)
        // With both sources failing, the model ends on hls with an error and with loading stopped.
        val stopped = waitFor({ vm.state.value }) { it.error != null && !it.isStreamLoading && it.sourceKey == "hls" }
        // Real time and looper time both pass here, giving any further switch the chance to happen
        // before the state is compared.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // No further switching: the same notice and source stay.
        assertEquals(stopped.notice to "hls", vm.state.value.let { it.notice to it.sourceKey })
    }

    @Test
    fun aDownloadedTaskPlaysOfflineWithTheSeriesOtherDownloadedEpisodes() {
        val tasks = (1..2).map { n ->
            runBlocking { container.downloads.enqueue(DownloadRequest("203", "东京夜话", sourceKey = "qq", episodeIndex = n, url = "${api.base}/media/sample.mp4", format = "mp4")) }!!
        }
        waitFor({ container.downloads.tasks.value }) { list -> list.size == 2 && list.all { it.status == DownloadStatus.COMPLETED } }
        // The fifth argument is the first task's id; with no key given, the store keys this model
        // by its class.
        val vm = ViewModelProvider.create(store, viewModelFactory { initializer { PlayerViewModel(container, "203", "qq", 1, tasks[0].id) } })[PlayerViewModel::class]
        val s = vm.ready()
        // Offline, the episode list holds only the two downloaded episodes, 1 and 2.
        assertEquals(listOf(1, 2), s.episodes.map { it.index })
        assertTrue(s.isOffline && s.currentUrl.startsWith("file:"))
        vm.nextEpisode()
        val next = waitFor({ vm.state.value }) { it.episodeIndex == 2 && !it.isStreamLoading }
        // The next episode plays from the local URL that the downloads give for task two.
        assertEquals(container.downloads.localPlaybackForTask(tasks[1].id)!!.url, next.currentUrl)
    }

    @Test
    fun historyIsSavedWhilePlayingAndTheEndGoesOnToTheNextEpisode() {
        val vm = open("203", "qq", 1)
        vm.ready()
        val engine = PlaybackEngine(context)
        vm.attachEngine(engine)
        // A positionMs above zero shows that history is written during playback, without a pause
        // or a release.
        val record = waitFor({ runBlocking { container.history.find("203") } }) { (it?.positionMs ?: 0) > 0 }
        assertEquals(listOf("qq", "1"), listOf(record!!.sourceKey, "${record.episodeIndex}"))
        // autoPlayNext is left as it is here, and reaching the end of episode 1 moves the model to
        // episode 2.
        waitFor({ vm.state.value.episodeIndex }) { it == 2 }
        vm.releaseEngine(context, engine)
    }

    @Test
    fun speedIsRememberedPerVideo() {
        runBlocking { container.settings.update { it.copy(rememberSpeedPerVideo = true) } }
        val first = open("201")
        first.ready()
        // Waits for the setting to reach the model's state before the speed is changed.
        waitFor({ first.state.value.rememberSpeedPerVideo }) { it }
        first.setSpeed(1.5f)
        // The speed is stored in settings under video id 201.
        waitFor({ runBlocking { container.settings.speedForVideo("201") } }) { it == 1.5f }
        // A second model for 201 under a different key reads 1.5 back; 202 has no stored speed and
        // gets 1.0.
        assertEquals(1.5f, open("201", "qq", 1).ready().speed)
        assertEquals(1.0f, open("202").ready().speed)
    }

    @Test
    fun favouriteToggles() {
        val vm = open("101")
        vm.ready()
        vm.toggleFavorite()
        waitFor({ vm.state.value.isFavorite }) { it }
        // The favourites store must hold exactly 101 after the first toggle, and the second toggle
        // turns the state back off.
        assertEquals(setOf("101"), runBlocking { container.favorites.observeIds().first() })
        vm.toggleFavorite()
        waitFor({ vm.state.value.isFavorite }) { !it }
    }

    @Test
    fun danmakuLoadsAndASentOneShows() {
        val vm = open("101", "qq", 1)
        val items = waitFor({ vm.state.value }) { !it.danmakuLoading && it.danmakuItems.isNotEmpty() }.danmakuItems
        // The four texts served by DanmakuApi, in the order they are served.
        assertEquals(listOf("开场了", "对象行", "半透明白", "默认颜色"), items.map { it.text })
        vm.sendDanmaku("好看")
        // The sent item shows at once, marked as local, with no wait.
        assertTrue(vm.state.value.danmakuItems.any { it.text == "好看" && it.isLocal })
        // It is then saved in danmakuStore under video 101, source qq and episode 1.
        waitFor({ container.danmakuStore.localFor("101", "qq", 1) }) { it.any { d -> d.text == "好看" } }
    }

    @Test
    fun watchTogetherReadsAndDrivesTheRealPlayer() {
        val service = WatchTogetherService()
        // Points the watch-together API bases at the WatchTogetherService server.
        context.getSharedPreferences("xjk_endpoints", 0).edit().putString(VideoTogetherApi.KEY_BASES, service.base).commit()
        // Turning auto-next off keeps the player on episode 2 for the whole test.
        runBlocking { container.settings.update { it.copy(autoPlayNext = false) } }
        val video = WatchTogetherVideo("201", "qq", 2)
        val vm = open("201", "qq", 2)
        val engine = PlaybackEngine(context).also(vm::attachEngine)
        vm.ready()
        waitFor({ engine.player.isPlaying }) { it }
        val http = OkHttpClient()
        val scope = CoroutineScope(Dispatchers.Default)
        // Each call builds a separate controller that shares the client and scope, acting as
        // another device in the room.
        fun other() = WatchTogetherController(scope, VideoTogetherApi(context, http, container.json), VideoTogetherSocket(http, scope = scope), NicknameStore(context))
        fun WatchTogetherController.room() = state.value as? WatchTogetherState.InRoom
        fun Result<*>.code() = (getOrThrow() as WatchTogetherState.InRoom).code

        // The playing app hosts, called off the main thread: the service gets its episode, position and playing state.
        var hosted: Result<*>? = null
        // The result is published through hosted, and waitFor polls it while idling the main
        // looper.
        scope.launch { hosted = container.watchTogether.createRoom("房主") }
        val code = waitFor({ hosted }) { it != null }!!.code()
        val guest = other()
        scope.launch { guest.joinRoom(code, "观众") }
        // The guest must see the host's video as 201, qq, episode 2, and the host as playing.
        waitFor({ guest.room() }) { it?.hostVideo?.sameAs(video) == true && it.hostPlaying }
        vm.pause()
        vm.seekTo(1_500)
        // The position must be within 300 ms of 1,500: a reported 1,620 passes, since |1,620 −
        // 1,500| = 120.
        waitFor({ guest.room() }) { it != null && !it.hostPlaying && abs(it.hostPositionMs - 1_500) < 300 }
        // Both sides leave before the reverse case, so the container's controller is free to join
        // another room.
        runBlocking { guest.leave(); container.watchTogether.leave() }

        // The app joins another host's room: play, pause and a seek reach its player.
        val hostPlayer = WatchTogetherControllerTest.Player()
        // This host drives a WatchTogetherControllerTest.Player attached to the same video.
        val host = other().apply { attach(hostPlayer, video) }
        var joined: Result<*>? = null
        scope.launch { joined = container.watchTogether.joinRoom(host.createRoom("房主").code(), "观众") }
        waitFor({ joined }) { it != null }!!.getOrThrow()
        hostPlayer.play()
        waitFor({ engine.player.isPlaying }) { it }
        hostPlayer.pause()
        hostPlayer.seekTo(500)
        // The app's player must stop and land within 300 ms of the host's 500 ms seek.
        waitFor({ engine.player }) { !it.isPlaying && abs(it.currentPosition - 500) < 300 }
        vm.releaseEngine(context, engine)
        // Cancelling the scope stops the coroutines of both extra controllers before the service
        // closes.
        scope.cancel()
        service.close()
    }
}
