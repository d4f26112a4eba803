/*
 * Runs DownloadManager against a local media server on a Robolectric network with the chosen
 * transport. The tests cover paused and resumed MP4 transfers, AES-encrypted HLS, cancel and
 * remove, size estimates, the Wi-Fi-only hold, expired links, concurrency and the service's clear
 * action. The server records every request, refuses HEAD with 405 and always answers the expired
 * playlist with 403. It can also throttle bodies so that a transfer is still running when the test
 * acts on it. Each test calls start first, then polls manager.task and the task directory.
 */
package com.garvefen.kankan.core.download

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.garvefen.kankan.core.data.local.SettingsRepositoryImpl
import com.garvefen.kankan.core.domain.AppSettings
import com.garvefen.kankan.core.net.NetworkMonitor
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.MediaFiles
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; explicitNulls = false }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Volatile because the server's threads read it while the test thread sets it partway through
     * a test.
     */
    @Volatile private var throttle = false
    private val server = StubServer { request ->
        requests += request
        // A stream link that has expired: the server refuses it every time.
        if (request.url.encodedPath == "/expired/index.m3u8") return@StubServer MockResponse.Builder().code(403).build()
        // MediaFiles answers HEAD with a body, which no real server does; refuse HEAD as many CDNs do.
        if (request.method == "HEAD") return@StubServer MockResponse.Builder().code(405).build()
        val response = MediaFiles.respond(request) ?: MockResponse.Builder().code(404).build()
        // Throttled bodies send 2048 bytes every 50 ms, slow enough to pause or cancel partway
        // through a file.
        if (throttle) response.newBuilder().throttleBody(2048, 50, TimeUnit.MILLISECONDS).build() else response
    }.start()
    private val settings = SettingsRepositoryImpl(context, json)
    private lateinit var manager: DownloadManager
    private val sample = MediaFiles.bytes("sample.mp4")!!

    /** Wires the manager as AppContainer does, on a network of [transport]. */
    private fun start(transport: Int = NetworkCapabilities.TRANSPORT_WIFI, app: AppSettings = AppSettings()) {
        // Gives the active network the chosen transport plus the INTERNET capability, and writes
        // the settings before NetworkMonitor and the manager are built.
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        runBlocking { settings.update { app } }
        val network = NetworkMonitor(context, settings, scope)
        manager = DownloadManager(context, json, network, settings, scope = scope)
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.close()
    }

    /**
     * Builds a request for video v1 on source s, with format hls or mp4 to match kind.
     */
    private fun request(path: String, kind: DownloadKind = DownloadKind.PROGRESSIVE, episode: Int = 1) = DownloadRequest(
        vodId = "v1", videoTitle = "示例", sourceKey = "s", episodeIndex = episode, url = server.base + path,
        format = if (kind == DownloadKind.HLS) "hls" else "mp4", kind = kind,
    )

    private fun enqueue(path: String, kind: DownloadKind = DownloadKind.PROGRESSIVE, episode: Int = 1) =
        runBlocking { manager.enqueue(request(path, kind, episode)) }!!

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * Polls until the task has status, then returns it; the task must exist by then because the
     * return asserts it is non-null.
     */
    private fun until(id: String, status: DownloadStatus): DownloadTask {
        await("$status, now ${manager.task(id)}") { manager.task(id)?.status == status }
        return manager.task(id)!!
    }

    private fun dir(id: String) = downloadTaskDir(context.filesDir, id)

    @Test
    fun mp4DownloadsPausedMidwayAndResumesWithRange() {
        start()
        throttle = true
        val id = enqueue("/media/sample.mp4").id
        val part = File(dir(id), "video.mp4.part")
        // Waits for more than 4096 bytes on disk so that the pause lands partway through the file.
        await("first bytes") { part.length() > 4096 }
        manager.pause(id)
        until(id, DownloadStatus.PAUSED)
        Thread.sleep(300) // the transfer's own coroutine ends after the call is cancelled
        val kept = part.length()
        // The kept length must be partial: more than zero and less than the whole file.
        assertTrue("kept $kept", kept in 1 until sample.size)

        manager.resume(id)
        val done = until(id, DownloadStatus.COMPLETED)
        // Resume asks for the rest from the kept length, for example bytes=6144- when 6144 bytes
        // were kept.
        assertEquals("bytes=$kept-", requests.last().headers["Range"])
        // The finished file drops the .part suffix and matches the source byte for byte.
        assertArrayEquals(sample, File(dir(id), "video.mp4").readBytes())
        assertEquals(sample.size.toLong(), done.totalBytes)
        assertEquals(LocalPlaybackKind.COMPLETED, manager.localPlaybackForTask(id)!!.kind)
    }

    @Test
    fun hlsWithAesKeyDownloadsDecryptsAndWritesLocalPlaylist() {
        start()
        val id = enqueue("/media/hls/index.m3u8", DownloadKind.HLS).id
        until(id, DownloadStatus.COMPLETED)
        val spec = manager.localPlaybackForTask(id)!!
        assertEquals(LocalPlaybackKind.COMPLETED, spec.kind)
        val playlist = File(Uri.parse(spec.url).path!!)
        assertEquals(File(dir(id), "index.m3u8"), playlist)
        val text = playlist.readText()
        // The local playlist names the downloaded segments, keeps its end marker and has no key
        // line, because the segments are stored decrypted.
        assertTrue(text, "seg00002.ts" in text && "#EXT-X-ENDLIST" in text && "EXT-X-KEY" !in text)
        for (i in 0..2) {
            // Decrypted MPEG-TS: whole 188-byte packets, each starting with the sync byte.
            val seg = File(dir(id), "seg0000$i.ts").readBytes()
            assertEquals(0x47, seg[0].toInt())
            assertEquals(0, seg.size % 188)
        }
        // The key is fetched once and serves all three segments.
        assertEquals(1, requests.count { it.url.encodedPath.endsWith("key.bin") })
    }

    @Test
    fun cancelRemovesTheFiles() {
        start()
        throttle = true
        val id = enqueue("/media/sample.mp4").id
        await("first bytes") { File(dir(id), "video.mp4.part").length() > 0 }
        manager.cancel(id)
        until(id, DownloadStatus.CANCELED)
        // The files go after the status changes, so this is a separate wait.
        await("files gone") { !dir(id).exists() }
        assertNull(manager.localPlaybackForTask(id))
    }

    @Test
    fun removeDropsTheTaskAndItsFiles() {
        start()
        val id = enqueue("/media/sample.mp4").id
        until(id, DownloadStatus.COMPLETED)
        manager.remove(id)
        await("task dropped") { manager.task(id) == null && !dir(id).exists() }
    }

    @Test
    fun estimatesBothKinds() {
        start()
        runBlocking {
            assertEquals(sample.size.toLong(), manager.estimate(request("/media/sample.mp4")).bytes)
            // Three 1 s segments at the assumed 2 Mbps.
            val hls = manager.estimate(request("/media/hls/index.m3u8", DownloadKind.HLS))
            // 750_000 bytes = 3 s × 2,000,000 bit/s ÷ 8.
            assertEquals(DownloadEstimate(bytes = 750_000, durationMs = 3_000), hls)
        }
    }

    @Test
    fun wifiOnlyOnMobileHoldsTheTaskWithItsMessage() {
        start(NetworkCapabilities.TRANSPORT_CELLULAR, AppSettings(wifiOnlyDownload = true))
        val task = until(enqueue("/media/sample.mp4").id, DownloadStatus.PAUSED)
        assertEquals("当前是移动网络，继续下载会消耗流量", task.error)
        // The task is held before any request is made, so the server saw none.
        assertTrue(requests.isEmpty())
    }

    @Test
    fun expiredLinkIsRetriedOnceThenFailsWithItsMessage() {
        start()
        val task = until(enqueue("/expired/index.m3u8", DownloadKind.HLS).id, DownloadStatus.FAILED)
        // Two requests for the 403 playlist: the first attempt plus one retry after reparsing, as
        // reparseCount shows.
        assertEquals(2, requests.size)
        assertEquals(1, task.reparseCount)
        assertEquals("直链已过期（HTTP 403），点重试会重新解析地址", task.error)
    }

    @Test
    fun concurrencyFromSettingsStartsOldestQueuedFirst() {
        start(app = AppSettings(downloadConcurrent = 1))
        // The limit reaches the manager from settings asynchronously, so the test waits for it
        // before queueing.
        await("limit") { manager.maxConcurrent == 1 }
        throttle = true
        // The 5 ms sleeps give the tasks distinct enqueue times, so oldest-first order is well
        // defined.
        val ids = (1..3).map { episode -> enqueue("/media/sample.mp4", episode = episode).id.also { Thread.sleep(5) } }
        until(ids[0], DownloadStatus.COMPLETED)
        await("second starts") { manager.task(ids[1])!!.status != DownloadStatus.QUEUED }
        // With a limit of 1, the third task stays queued while the second runs.
        assertEquals(DownloadStatus.QUEUED, manager.task(ids[2])!!.status)
    }

    @Test
    fun clearOnTheFinalNotificationRemovesItAndLeavesTheTasks() {
        start()
        val done = enqueue("/media/sample.mp4").id
        until(done, DownloadStatus.COMPLETED)
        throttle = true
        val paused = enqueue("/media/sample.mp4", episode = 2).id
        await("first bytes") { File(dir(paused), "video.mp4.part").length() > 0 }
        manager.pause(paused)
        until(paused, DownloadStatus.PAUSED)
        // With nothing active, the service posts its final notification and offers 清除.
        val service = Robolectric.setupService(DownloadService::class.java)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Finds the 清除 action across all posted notifications, or null once none is showing.
        fun clearAction() = notifications.allNotifications.flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title == "清除" }
        // The action's saved intent is delivered straight to onStartCommand, as a tap would
        // deliver it.
        service.onStartCommand(shadowOf(clearAction()!!.actionIntent).savedIntent, 0, 2)
        // Idling the main looper runs the work that the command posted there.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(clearAction())
        // Clearing affects only the notification: both tasks and the finished file remain.
        assertEquals(DownloadStatus.PAUSED, manager.task(paused)!!.status)
        assertEquals(DownloadStatus.COMPLETED, manager.task(done)!!.status)
        assertTrue(File(dir(done), "video.mp4").exists())
    }
}
