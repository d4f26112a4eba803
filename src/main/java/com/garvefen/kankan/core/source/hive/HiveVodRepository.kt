/*
 * Implements VodRepository on top of the Hive endpoints, turning JSON and proto responses into
 * domain models. The category tree is fetched via secureJson, kept in memory for TAB_TTL_MS, and
 * written to disk by home so that cachedHome can render a feed from the last successful fetch.
 * Category lists, search and ranking call proto endpoints and infer hasMore from whether a page
 * came back full. detail keeps its last CACHE_SIZE results by vodId so playback, which needs a
 * detail to choose a source and episode, can usually skip a second request.
 */
package com.garvefen.kankan.core.source.hive

import com.garvefen.kankan.core.domain.CarouselItem
import com.garvefen.kankan.core.domain.Category
import com.garvefen.kankan.core.domain.ContinueWatching
import com.garvefen.kankan.core.domain.FilterGroup
import com.garvefen.kankan.core.domain.HomeFeed
import com.garvefen.kankan.core.domain.HotWord
import com.garvefen.kankan.core.domain.PagedVideos
import com.garvefen.kankan.core.domain.PlaybackInfo
import com.garvefen.kankan.core.domain.RankingItem
import com.garvefen.kankan.core.domain.SearchResult
import com.garvefen.kankan.core.domain.VideoDetail
import com.garvefen.kankan.core.domain.VodRepository
import java.util.LinkedHashMap
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/** mode 为 0 时按 1 处理；列数非正时默认 3 列。 */
fun CateTabDto.toCategory(): Category =
    Category(id, name, typeId, if (mode == 0) 1 else mode, if (columnCount > 0) columnCount else 3, icon)

/** 封面为空白时改用 picLink。 */
fun CarouselDto.toCarouselItem(): CarouselItem =
    CarouselItem(id = id, title = title, cover = if (cover.isBlank()) {
            // picLink is used only when cover is blank.
            picLink
        } else {
            cover
        }, link = link, themeColor = themeColor)

/**
 * 基于 Hive 接口的 [VodRepository] 实现。
 *
 * 首页分类取自远端分类树 —— 见 [tabs]。
 */
class HiveVodRepository(
    private val http: HiveHttp,
    private val json: Json,
    private val homeCache: HiveHomeCache,
) : VodRepository {

    @Volatile
    private var tabCache: List<CateTabDto> = emptyList()
    @Volatile
    private var tabCachedAt = 0L
    // Guarded by synchronized(detailCache); since removal takes keys.first(), the entry inserted
    // earliest is evicted first.
    private val detailCache = LinkedHashMap<String, VideoDetail>()

    override suspend fun categories(): List<Category> = tabs().map { it.toCategory() }

    override suspend fun home(category: Category?): HomeFeed {
        val tabs = tabs()
        val feed = tabs.toFeed(category)
        // The tree is saved only after tabs() and toFeed succeed, so a failed fetch throws before
        // anything reaches disk.
        homeCache.write(tabs)
        return feed
    }

    override suspend fun cachedHome(category: Category?): HomeFeed? {
        val cached = homeCache.read() ?: return null
        // 缓存里至少有一个有真实装修的分类才有用 —— 全是空装修的等于没缓存
        if (cached.none { it.isDecorated }) return null
        // A feed whose chosen tab has neither sections nor carousels is reported as null, the same
        // as having no cache.
        return cached.toFeed(category).takeIf { it.sections.isNotEmpty() || it.carousels.isNotEmpty() }
    }

    /** 把分类树组装成首页 —— [home] 与 [cachedHome] 共用，差别只在数据来自新拉取还是磁盘缓存。 */
    private fun List<CateTabDto>.toFeed(category: Category?): HomeFeed {
        val all = map { it.toCategory() }
        val decorated = filter { it.isDecorated }
        // With a category, its exact id wins, else the first decorated tab; without one, the first
        // decorated tab, else the first tab. For example, an id missing from the tree falls back
        // to the first decorated tab.
        val tab = when {
            category != null -> firstOrNull { it.id == category.id } ?: decorated.firstOrNull()
            else -> decorated.firstOrNull() ?: firstOrNull()
        }
        return HomeFeed(
            continueWatching = emptyList(),
            sections = (tab?.sections ?: emptyList()).mapIndexed { i, s -> s.toHomeSection(i) },
            categories = all,
            carousels = (tab?.carousels ?: emptyList()).map { it.toCarouselItem() },
        )
    }

    override suspend fun continueWatching(): List<ContinueWatching> = emptyList()

    /**
     * 远端分类树，缓存 [TAB_TTL_MS]；[force] 为 true 时跳过缓存。解析失败抛 [HiveException]。
     */
    suspend fun tabs(force: Boolean = false): List<CateTabDto> {
        // Served from memory only when the list is non-empty and younger than TAB_TTL_MS, so an
        // empty decoded tree is refetched on every call.
        if (!force && tabCache.isNotEmpty() && System.currentTimeMillis() - tabCachedAt < TAB_TTL_MS) {
            return tabCache
        }
        val body = http.secureJson(HiveConfig.SECURE_JSON_PATHS.first())
        // On a decode failure the throw happens before assignment, so tabCache and tabCachedAt
        // keep their previous values.
        tabCache = runCatching { json.decodeFromString(ListSerializer(CateTabDto.serializer()), body) }
            .getOrElse { throw HiveException(stage = HiveException.Stage.PARSE, message = "首页装修解析失败", cause = it) }
        tabCachedAt = System.currentTimeMillis()
        return tabCache
    }

    override suspend fun categoryVideos(
        category: Category,
        page: Int,
        filter: Map<String, String>,
    ): PagedVideos {
        val typeId = category.resolveTypeId()
            ?: throw HiveException(stage = HiveException.Stage.REMOTE, message = "该分类没有可用的列表 id")
        val args = LinkedHashMap<String, String>().apply {
            put("typeId1", typeId.toString())
            put("page", page.toString())
            put("pagesize", PAGE_SIZE.toString())
            // Blank values are skipped, as are keys for which filterParamName returns null.
            filter.forEach { (k, v) ->
                if (v.isNotBlank()) filterParamName(k)?.let { put(it, v) }
            }
        }
        val body = http.proto("/api/proto/v5/drama/category", args)
        val dramas = HiveProto.parseDramaPage(body).list
        // A full page means more may follow: 20 items gives hasMore true, 19 gives false, so a
        // final page of exactly 20 leads to one more request.
        return PagedVideos(dramas.map { it.toVideo() }, page, hasMore = dramas.size >= PAGE_SIZE, null)
    }

    override suspend fun filters(category: Category): List<FilterGroup> {
        val typeId = category.resolveTypeId() ?: return emptyList()
        val resp = http.plainEnvelope("/api/ex/v3/drama/typeExtend", mapOf("cate" to typeId.toString()))
        // Missing or malformed data falls back to a default TypeExtendDto instead of throwing.
        val extend = runCatching {
            json.decodeFromString(TypeExtendDto.serializer(), resp["data"]?.jsonObject?.toString().orEmpty())
        }.getOrDefault(TypeExtendDto())
        return extend.toFilterGroups()
    }

    override suspend fun ranking(category: Category?): List<RankingItem> {
        val resp = http.plainEnvelope("/api/ex/v3/ranking/rankList")
        // With no data field, toString() gives "null", decoding fails and configs becomes empty,
        // so the method returns an empty list.
        val configs = runCatching {
            json.decodeFromString(
                ListSerializer(RankConfigDto.serializer()),
                resp["data"].toString(),
            )
        }.getOrElse { emptyList() }
        // 有分类就挑同分类的榜单，没有就用第一个
        val typeId = category?.resolveTypeId()
        // When the category has no resolvable typeId, the first configured ranking is used.
        val rank = configs.firstOrNull { typeId != null && it.cate == typeId } ?: configs.firstOrNull()
            ?: return emptyList()
        val body = http.proto(
            "/api/proto/v5/rank/dramaList",
            mapOf("id" to rank.id.toString(), "page" to "1", "pagesize" to RANK_SIZE.toString()),
        )
        val dramas = HiveProto.parseDramaPage(body).list
        return dramas.mapIndexed { i, dto ->
            RankingItem(
                rank = i + 1,
                video = dto.toVideo(),
                desc = dto.brief.ifBlank { dto.intro },
                actorChips = dto.actor.split(',', '，', '/').map { it.trim() }.filter { it.isNotEmpty() }.take(3),
            )
        }
    }

    override suspend fun search(keyword: String, page: Int): SearchResult {
        // A blank keyword returns an empty result without any request.
        if (keyword.isBlank()) return SearchResult(keyword)
        val body = http.proto(
            "/api/proto/v5/drama/search",
            mapOf("searchKeys" to keyword, "page" to page.toString(), "pagesize" to PAGE_SIZE.toString()),
        )
        val dramas = HiveProto.parseDramaPage(body).list
        return SearchResult(keyword, dramas.map { it.toVideo() }, page, hasMore = dramas.size >= PAGE_SIZE)
    }

    /** 联想词恒为空。 */
    override suspend fun suggest(keyword: String): List<String> = emptyList()

    override suspend fun hotWords(): List<HotWord> = emptyList()

    @Throws(HiveException::class)
    override suspend fun detail(vodId: String): VideoDetail {
        // Only the text after the last colon must parse as an Int: "x:123" and "123" give 123,
        // while "x:abc" throws PARSE.
        val id = vodId.substringAfterLast(':').toIntOrNull()
            ?: throw HiveException(stage = HiveException.Stage.PARSE, message = "影片 id 非法：$vodId")
        val body = http.proto("/api/proto/v5/drama/getDetail", mapOf("id" to id.toString()))
        val detail = HiveProto.parseDramaDetail(body).toDetail()
        synchronized(detailCache) {
            detailCache[vodId] = detail
            // Putting an existing key again keeps its place and does not grow the map; a ninth
            // distinct key evicts the oldest one.
            if (detailCache.size > CACHE_SIZE) detailCache.remove(detailCache.keys.first())
        }
        return detail
    }

    override suspend fun playback(vodId: String, sourceKey: String, episodeIndex: Int): PlaybackInfo {
        // Only the lookup is under the lock; a miss calls detail(), which fetches outside it and
        // then fills the cache.
        val detail = synchronized(detailCache) { detailCache[vodId] } ?: detail(vodId)

        // An unknown source key or episode index falls back to the first entry, and it fails only
        // when the list is empty.
        val source = detail.playSources.firstOrNull { it.key == sourceKey }
            ?: detail.playSources.firstOrNull()
            ?: throw HiveException(stage = HiveException.Stage.REMOTE, message = "该影片没有可用线路")
        val episode = source.episodes.firstOrNull { it.index == episodeIndex }
            ?: source.episodes.firstOrNull()
            ?: throw HiveException(stage = HiveException.Stage.REMOTE, message = "该线路没有可用集数")
        if (episode.url.isBlank()) throw HiveException(stage = HiveException.Stage.REMOTE, message = "该集没有播放标识")

        // 用线路 key（source.key）+ 那集的 url 直接换取播放地址
        val body = http.proto(
            "/api/proto/v5/videoUsableUrl",
            mapOf("vodPlayFrom" to source.key, "playUrl" to episode.url),
        )
        val hit = HiveProto.parsePlayUrl(body)
        // playUrl wins only if it starts with "http" in any case; otherwise episode.url is used
        // when it does; otherwise the empty string leads to the error below.
        var url = hit.playUrl.takeIf { it.startsWith("http", ignoreCase = true) }
            ?: episode.url.takeIf { it.startsWith("http", ignoreCase = true) }
            ?: ""
        if (url.isBlank()) throw HiveException(
            stage = HiveException.Stage.REMOTE,
            message = hit.msg.ifBlank { "取播放地址失败（服务端未返回 play_url）" },
        )
        // direct=1 时先解析重定向；失败或结果为空则沿用原地址
        if (hit.direct == 1) {
            // Any failure or blank result from resolveRedirect leaves url unchanged.
            runCatching { http.resolveRedirect(url, hit.headers) }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.let { url = it }
        }

        return PlaybackInfo(
            url = url,
            headers = hit.headers,
            format = detectFormat(url, hit.androidPlayCore),
            false,
            message = hit.msg,
            sourceName = source.name,
            episodeName = episode.name,
        )
    }

    /**
     * 解析一个 [Category] 对应的远端 typeId：
     *  1. 分类自带 typeId → 直接用；
     *  2. 否则在远端分类树里先按 id、再按标题前两个字匹配名称。
     */
    private suspend fun Category.resolveTypeId(): Int? {
        typeId?.let { return it }
        // A failed tree fetch is treated as an empty tree, so resolution yields null instead of
        // throwing.
        val tabs = runCatching { tabs() }.getOrDefault(emptyList())
        // 先按 id 精确命中
        tabs.firstOrNull { it.id == id }?.typeId?.let { return it }
        // 再按标题前两个字在名称里查找
        tabs.firstOrNull {
            (it.name.contains(title.take(2), ignoreCase = true)) && it.typeId != null
        }?.typeId?.let { return it }
        return null
    }

    private fun detectFormat(url: String, core: String): String {
        // Extensions are matched anywhere in the URL, query string included, and in order, so
        // "a.mp4?b.m3u8" is "hls".
        val lower = url.lowercase()
        return when {
            ".m3u8" in lower -> "hls"
            ".mp4" in lower || ".m4v" in lower -> "mp4"
            ".flv" in lower -> "flv"
            // No known extension plus a non-blank androidPlayCore gives "auto".
            core.isNotBlank() -> "auto"
            else -> "unknown"
        }
    }

    private companion object {
        /** 分类树缓存 5 分钟。 */
        const val TAB_TTL_MS = 5 * 60 * 1000L
        const val PAGE_SIZE = 20
        const val RANK_SIZE = 10

        /** 详情缓存上限 —— playback() 优先从这里取详情。 */
        const val CACHE_SIZE = 8
    }
}
