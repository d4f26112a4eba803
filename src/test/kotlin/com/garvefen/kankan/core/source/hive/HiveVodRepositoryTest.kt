/*
 * Exercises the VOD repository and capability probe of the Hive-backed data layer against a local
 * HiveApi stub. It covers categories, the decorated home page, filtered paging, ranking, search,
 * detail and playback. Both the API base and the OSS base are pointed at the stub before
 * DataModule.create. Failures surface as HiveException, whose stage the stage helper extracts;
 * tests reach each stage by changing the stub's routes and switchedOff paths. The last test also
 * checks that a home page loaded once stays readable from cache after the server stops, even in a
 * fresh data layer.
 */
package com.garvefen.kankan.core.source.hive

import android.app.Application
import com.garvefen.kankan.core.data.DataLayer
import com.garvefen.kankan.core.data.DataModule
import com.garvefen.kankan.core.domain.SectionStyle
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import mockwebserver3.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.HiveApi

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HiveVodRepositoryTest {
    private val api = HiveApi().start()
    private val context = RuntimeEnvironment.getApplication()
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; explicitNulls = false }
    private val data: DataLayer = run {
        // Written with commit() so both values are stored before DataModule.create runs.
        context.getSharedPreferences("xjk_endpoints", 0).edit()
            .putString(DataModule.KEY_API_BASE, api.base).putString(HiveConfig.KEY_OSS_BASE, api.base).commit()
        DataModule.create(context, json)
    }
    private val vod = data.vod

    @After
    fun tearDown() {
        data.close()
        api.close()
    }

    /**
     * Finds the category by its title; first throws if no category has that title.
     */
    private suspend fun movies() = vod.categories().first { it.title == "电影" }

    /**
     * Runs the block and casts what it threw to HiveException. If the block returns normally, the
     * cast of null throws and the test fails.
     */
    private fun stage(block: suspend () -> Unit) =
        (runCatching { runBlocking { block() } }.exceptionOrNull() as HiveException).stage

    @Test
    fun categoriesAndDecoratedHome() = runBlocking {
        val tabs = vod.categories()
        assertEquals(listOf("推荐", "电影", "电视剧", "动漫"), tabs.map { it.title })
        // The home page for the first tab carries carousels, sections with a display style, and
        // the same category list that categories() returned.
        val home = vod.home(tabs[0])
        assertEquals(listOf("/img/101.jpg", "/img/201.jpg"), home.carousels.map { it.cover })
        assertEquals(listOf("热播电影", "追剧", "动漫精选"), home.sections.map { it.title })
        assertEquals(listOf(SectionStyle.GRID, SectionStyle.ROW), home.sections.take(2).map { it.style })
        assertEquals("长河落日", home.sections[0].items[0].title)
        assertTrue(home.sections[0].expandable)
        assertEquals(tabs, home.categories)
    }

    @Test
    fun filteredCategoryPageThenPageTwo() = runBlocking {
        val cat = movies()
        assertEquals(listOf("分类", "地区", "年份", "排序"), vod.filters(cat).map { it.name })
        // Sorting with 排序 set to 评分 returns a full first page of 20 in descending score order.
        val first = vod.categoryVideos(cat, 1, mapOf("排序" to "评分"))
        assertEquals(20, first.items.size)
        assertTrue(first.hasMore)
        assertEquals(first.items.sortedByDescending { it.score }, first.items)
        val second = vod.categoryVideos(cat, 2, mapOf("排序" to "评分"))
        // Page two holds the last three results and reports no further page.
        assertEquals(listOf("113", "114", "101"), second.items.map { it.id })
        assertFalse(second.hasMore)
        // An empty 地区 value sits beside the 分类 filter; all five results carry that category.
        val scifi = vod.categoryVideos(cat, 1, mapOf("分类" to "科幻", "地区" to "")).items
        assertEquals(5, scifi.size)
        assertTrue(scifi.all { it.category == "科幻" })
    }

    @Test
    fun rankingOfCategory() = runBlocking {
        val ranking = vod.ranking(movies())
        // Ranks run from 1 to 10 in list order, and actorChips holds the first entry's two actors.
        assertEquals((1..10).toList(), ranking.map { it.rank })
        assertEquals(listOf("时间旅人", "夜行者", "沙漠之鹰"), ranking.take(3).map { it.video.title })
        assertEquals(listOf("Ann Lee", "Tom Hale"), ranking[0].actorChips)
    }

    @Test
    fun searchFindsAndFindsNothing() = runBlocking {
        // A person's name as the query also finds titles, while an unknown title gives an empty
        // page rather than an error.
        assertEquals(listOf("笑傲街头", "欢喜冤家"), vod.search("王小明", 1).items.map { it.title })
        assertTrue(vod.search("不存在的片名", 1).items.isEmpty())
    }

    @Test
    fun detailWithSourcesAndEpisodes() = runBlocking {
        val detail = vod.detail("201")
        assertEquals("山海长歌", detail.video.title)
        assertEquals(listOf("qq" to "腾讯线", "hls" to "高清线"), detail.playSources.map { it.key to it.name })
        // Episodes are indexed from 0 in the list but numbered from 1 elsewhere. For example,
        // episodes[2] of the first source has the URL ending in /3.html, and playback of episode 2
        // yields 第2集.
        assertEquals((1..6).map { "第${it}集" }, detail.playSources[1].episodes.map { it.name })
        assertEquals("https://v.qq.example/x/201/3.html", detail.playSources[0].episodes[2].url)
    }

    @Test
    fun playbackOfMp4AndHlsEpisode() = runBlocking {
        val mp4 = vod.playback("101", "qq", 1)!!
        assertEquals("${api.base}/media/sample.mp4" to "mp4", mp4.url to mp4.format)
        // The Referer header is the base URL with a trailing slash added.
        assertEquals("${api.base}/", mp4.headers["Referer"])
        val hls = vod.playback("201", "hls", 2)!!
        assertEquals("${api.base}/media/hls/index.m3u8" to "hls", hls.url to hls.format)
        assertEquals("高清线" to "第2集", hls.sourceName to hls.episodeName)
    }

    @Test
    fun capabilityProbe() = runBlocking {
        // force = true makes each call probe again, which is why the later calls see the route
        // changes below.
        val caps = data.hive.capabilities(force = true)
        assertEquals(api.base, caps.baseUrl)
        assertEquals("9/9 项可用", caps.summary())
        // A 500 on the detail route makes the probe report detail as unavailable.
        api.routes["/api/proto/v5/drama/getDetail"] = { MockResponse.Builder().code(500).build() }
        assertFalse(data.hive.capabilities(force = true).detail)
        // Switching off SECOND_LEVEL_PUBLIC_PATH takes down proto readiness, search, detail and
        // play together, while home, discover and ranking still work.
        api.switchedOff += HiveHttp.SECOND_LEVEL_PUBLIC_PATH
        val off = data.hive.capabilities(force = true)
        assertFalse(off.protoReady || off.search || off.detail || off.play)
        assertTrue(off.home && off.discover && off.ranking)
    }

    @Test
    fun switchedOffProtoEndpointIsProtoDisabled() {
        api.switchedOff += "/api/proto/v5/drama/search"
        // A switched-off proto path surfaces as stage PROTO_DISABLED, not as a network error.
        assertEquals(HiveException.Stage.PROTO_DISABLED, stage { vod.search("长河", 1) })
    }

    @Test
    fun stoppedServerIsNetworkErrorAndCachedHomeStays() {
        // Loads home once so it is cached before the server is closed.
        runBlocking { vod.home(null) }
        api.close()
        assertEquals(HiveException.Stage.NETWORK, stage { vod.search("长河", 1) })
        // A new data layer on the same context still fails live calls with NETWORK. Its cachedHome
        // still returns the sections from the first load, so the cache outlives the first
        // DataLayer instance.
        val fresh = DataModule.create(context, json)
        assertEquals(HiveException.Stage.NETWORK, stage { fresh.vod.home(null) })
        val cached = runBlocking { fresh.vod.cachedHome(null) }!!
        assertEquals(listOf("热播电影", "追剧", "动漫精选"), cached.sections.map { it.title })
        fresh.close()
    }
}
