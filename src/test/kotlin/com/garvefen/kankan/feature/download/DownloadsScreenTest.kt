/*
 * Exercises the downloads screen with the container's download queue, network monitor and
 * settings, while a HiveApi server serves the files. start() shadows the connectivity service so
 * the active network reports the chosen transport with internet, points the API and OSS bases at
 * the server, clears settings, and only then builds the container, so every test must call it
 * first. One test enqueues three tasks, waits for two of them to finish, and drives pause, resume,
 * cancel and delete through the screen. The other checks that a Wi-Fi-only task held on mobile
 * data runs once the user agrees to use mobile data.
 */
package com.garvefen.kankan.feature.download

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import com.garvefen.kankan.core.data.DataModule
import com.garvefen.kankan.core.data.local.settingsDataStore
import com.garvefen.kankan.core.download.DownloadRequest
import com.garvefen.kankan.core.download.DownloadStatus
import com.garvefen.kankan.core.source.hive.HiveConfig
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.ui.theme.XjkTheme
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.annotation.Config
import stubs.HiveApi
import stubs.MediaFiles

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadsScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Throttled to 1024 bytes per second, so the sample is still running while the UI steps act on
     * it.
     */
    private val api = HiveApi().start().apply {
        // The same file, served slowly enough to be paused, resumed and cancelled while it runs.
        routes["/slow/sample.mp4"] = { _ ->
            MockResponse.Builder().body(Buffer().write(MediaFiles.bytes("sample.mp4")!!))
                .throttleBody(1024, 1, TimeUnit.SECONDS).build()
        }
    }
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var container: AppContainer
    /**
     * This is a getter, so it reads whichever container start() assigned; using it before start()
     * throws because container is lateinit.
     */
    private val downloads get() = container.downloads

    /** Builds the container on a network of [transport], as the app would find it at start. */
    private fun start(transport: Int = NetworkCapabilities.TRANSPORT_WIFI) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // The capabilities are set on the current active network, so the container built
        // afterwards sees that transport and internet access.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // These endpoints are written before AppContainer is created, as in ScreenTest, and both
        // bases point at the local server.
        context.getSharedPreferences("xjk_endpoints", 0).edit()
            .putString(DataModule.KEY_API_BASE, api.base).putString(HiveConfig.KEY_OSS_BASE, api.base).commit()
        // The settings DataStore lives as long as the JVM: start from a fresh install.
        runBlocking { context.settingsDataStore.edit { it.clear() } }
        container = AppContainer(context)
    }

    /**
     * Closes the container and then the server; if start() never ran, the lateinit container
     * throws here.
     */
    @After fun tearDown() {
        container.close()
        api.close()
    }

    /**
     * The result is null once a task has left the queue, which the delete check below relies on.
     */
    private fun status(id: String) = downloads.task(id)?.status

    /**
     * Polls the condition on Compose's clock and fails the test if it is not true within 10
     * seconds.
     */
    private fun waitFor(what: () -> Boolean) = compose.waitUntil(timeoutMillis = 10_000, what)

    @Test fun groupsByFilmAndActsOnTheTasks() {
        start()
        // Film a's two episodes use the normal media path and film b's single episode uses the
        // throttled one, so ids[0] and ids[1] finish quickly while ids[2] is still running when
        // the screen is used.
        val ids = runBlocking {
            listOf(Triple("a", "甲片", 1), Triple("a", "甲片", 2), Triple("b", "乙片", 1)).map { (vod, title, ep) ->
                val path = if (vod == "b") "/slow/sample.mp4" else "/media/sample.mp4"
                // The !! turns a null return from enqueue into a test failure.
                downloads.enqueue(DownloadRequest(vod, title, sourceKey = "s", episodeIndex = ep, url = api.base + path))!!.id
            }
        }
        compose.setContent {
            XjkTheme { DownloadsScreen(downloads, container.network, container.settings, {}, {}, {}) }
        }
        waitFor { status(ids[0]) == DownloadStatus.COMPLETED && status(ids[1]) == DownloadStatus.COMPLETED }
        waitFor { status(ids[2]) == DownloadStatus.RUNNING }
        // With both of film a's tasks done, its group line reads 2 episodes, 2 completed;
        // substring allows other text around it.
        compose.onNodeWithText("2 集 · 2 集已完成", substring = true).assertExists()

        // Opens film b's group before acting on its one task; each button press is confirmed by
        // waiting for the task's status.
        compose.onNodeWithText("乙片").performClick()
        compose.onNodeWithText("暂停").performClick()
        waitFor { status(ids[2]) == DownloadStatus.PAUSED }
        compose.onNodeWithText("继续").performClick()
        waitFor { status(ids[2]) == DownloadStatus.RUNNING }
        compose.onNodeWithText("取消").performClick()
        waitFor { status(ids[2]) == DownloadStatus.CANCELED }

        compose.onNodeWithText("甲片").performClick()
        // Clicking the first delete icon removes ids[0], as the wait below checks, and the 删除 text
        // button then confirms.
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        compose.onNodeWithText("删除").performClick()
        // Two tasks remain, ids[1] and the canceled ids[2], so a canceled task stays in the list
        // until it is deleted.
        waitFor { status(ids[0]) == null && downloads.tasks.value.size == 2 }
    }

    @Test fun onMobileDataWithWifiOnlyTheGrantLetsTheTaskRun() {
        // Built on cellular; with wifiOnlyDownload set, the new task settles at PAUSED instead of
        // running.
        start(NetworkCapabilities.TRANSPORT_CELLULAR)
        runBlocking { container.settings.update { it.copy(wifiOnlyDownload = true) } }
        val id = runBlocking { downloads.enqueue(DownloadRequest("a", "甲片", url = api.base + "/media/sample.mp4"))!!.id }
        waitFor { status(id) == DownloadStatus.PAUSED }
        compose.setContent {
            XjkTheme { DownloadsScreen(downloads, container.network, container.settings, {}, {}, {}) }
        }
        // The first 继续下载 asks for confirmation through the 使用移动网络下载？ prompt, and the last match is
        // the confirm button in that prompt.
        compose.onNodeWithText("继续下载").performClick()
        compose.onNodeWithText("使用移动网络下载？").assertExists()
        compose.onAllNodesWithText("继续下载").onLast().performClick()
        waitFor { status(id) == DownloadStatus.COMPLETED }
    }
}
