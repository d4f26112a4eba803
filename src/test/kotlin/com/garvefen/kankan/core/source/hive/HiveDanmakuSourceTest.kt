/*
 * Tests danmaku loading through the data layer built by DataModule, using two local stub servers.
 * HiveApi serves the catalogue and the danmaku config, and DanmakuApi serves the comments; the two
 * are linked through danmuUrl. The load helper fetches a video's detail first, then passes its
 * play sources, a source key and an episode number to hive.danmaku.load. The results covered are
 * Ready with items, NoOfficialSource, Empty when the config is disabled, and Error when the
 * comment service is down.
 */
package com.garvefen.kankan.core.source.hive

import android.app.Application
import com.garvefen.kankan.core.danmaku.DanmakuLoadResult
import com.garvefen.kankan.core.data.DataModule
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.DanmakuApi
import stubs.HiveApi

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HiveDanmakuSourceTest {
    private val danmakuApi = DanmakuApi().start()
    private val api = HiveApi().start().apply { danmuUrl = danmakuApi.url }
    private val data = run {
        val context = RuntimeEnvironment.getApplication()
        // The API base is written with commit() before DataModule.create, so the data layer points
        // at the stub server from the start.
        context.getSharedPreferences("xjk_endpoints", 0).edit().putString(DataModule.KEY_API_BASE, api.base).commit()
        DataModule.create(context, Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; explicitNulls = false })
    }

    @After
    fun tearDown() {
        data.close()
        api.close()
        danmakuApi.close()
    }

    private fun load(vodId: String, sourceKey: String, episode: Int) = runBlocking {
        // Detail is fetched on every call, so each load hits the stub's detail endpoint before the
        // danmaku one.
        data.hive.danmaku.load(data.vod.detail(vodId).playSources, sourceKey, episode)
    }

    @Test
    fun episodeOfPlayGroupSourceLoadsItems() {
        val ready = load("101", "qq", 1) as DanmakuLoadResult.Ready
        // Expected in ascending time order, with colours as ARGB ints; 0x80FFFFFF keeps its 0x80
        // alpha rather than being made opaque.
        assertEquals(
            listOf(
                Triple(1500L, 0xFFFF0000.toInt(), "开场了"),
                Triple(3250L, 0xFF00FF00.toInt(), "对象行"),
                Triple(7000L, 0x80FFFFFF.toInt(), "半透明白"),
                Triple(12500L, 0xFFFFFFFF.toInt(), "默认颜色"),
            ),
            ready.items.map { Triple(it.timeMs, it.colorArgb, it.text) },
        )
        // The current line is outside playGroup, so the same episode of the "qq" line is asked.
        assertEquals(listOf(10_000L), (load("201", "hls", 2) as DanmakuLoadResult.Ready).items.map { it.timeMs })
    }

    @Test
    fun sourceOutsidePlayGroupHasNoOfficialSource() {
        assertTrue(load("103", "hls", 1) is DanmakuLoadResult.NoOfficialSource)
    }

    @Test
    fun disabledConfigIsEmpty() {
        // Adds enabled = 0 to the stubbed config; in Map plus the right-hand pair wins, so any
        // earlier enabled value is replaced.
        api.danmu = JsonObject(api.danmu + ("enabled" to JsonPrimitive(0)))
        assertEquals(DanmakuLoadResult.Empty, load("101", "qq", 1))
    }

    @Test
    fun failingServiceIsErrorResult() {
        // Closing only the comment server leaves HiveApi answering, so the failure comes from the
        // danmaku request alone.
        danmakuApi.close()
        assertTrue(load("101", "qq", 1) is DanmakuLoadResult.Error)
    }
}
