package com.garvefen.kankan.feature.download

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garvefen.kankan.core.data.DataModule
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
    private val api = HiveApi().start().apply {
        // The same file, served slowly enough to be paused, resumed and cancelled while it runs.
        routes["/slow/sample.mp4"] = { _ ->
            MockResponse.Builder().body(Buffer().write(MediaFiles.bytes("sample.mp4")!!))
                .throttleBody(1024, 1, TimeUnit.SECONDS).build()
        }
    }
    private val context = RuntimeEnvironment.getApplication()
    private val container = run {
        // A Wi-Fi network, so the download gate lets the tasks run.
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        context.getSharedPreferences("xjk_endpoints", 0).edit()
            .putString(DataModule.KEY_API_BASE, api.base).putString(HiveConfig.KEY_OSS_BASE, api.base).commit()
        AppContainer(context)
    }
    private val downloads = container.downloads

    @After fun tearDown() {
        container.close()
        api.close()
    }

    private fun status(id: String) = downloads.task(id)?.status

    private fun waitFor(what: () -> Boolean) = compose.waitUntil(timeoutMillis = 10_000, what)

    @Test fun groupsByFilmAndActsOnTheTasks() {
        val ids = runBlocking {
            listOf(Triple("a", "甲片", 1), Triple("a", "甲片", 2), Triple("b", "乙片", 1)).map { (vod, title, ep) ->
                val path = if (vod == "b") "/slow/sample.mp4" else "/media/sample.mp4"
                downloads.enqueue(DownloadRequest(vod, title, sourceKey = "s", episodeIndex = ep, url = api.base + path))!!.id
            }
        }
        compose.setContent {
            XjkTheme { DownloadsScreen(downloads, container.network, container.settings, {}, {}, {}) }
        }
        waitFor { status(ids[0]) == DownloadStatus.COMPLETED && status(ids[1]) == DownloadStatus.COMPLETED }
        waitFor { status(ids[2]) == DownloadStatus.RUNNING }
        compose.onNodeWithText("2 集 · 2 集已完成", substring = true).assertExists()

        compose.onNodeWithText("乙片").performClick()
        compose.onNodeWithText("暂停").performClick()
        waitFor { status(ids[2]) == DownloadStatus.PAUSED }
        compose.onNodeWithText("继续").performClick()
        waitFor { status(ids[2]) == DownloadStatus.RUNNING }
        compose.onNodeWithText("取消").performClick()
        waitFor { status(ids[2]) == DownloadStatus.CANCELED }

        compose.onNodeWithText("甲片").performClick()
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        compose.onNodeWithText("删除").performClick()
        waitFor { status(ids[0]) == null && downloads.tasks.value.size == 2 }
    }
}
