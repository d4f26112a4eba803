package com.garvefen.kankan.core.domain

import com.garvefen.kankan.core.source.hive.HiveException
import kotlinx.coroutines.flow.Flow

/**
 * Only cachedHome, detailUpdates and appConfig have default bodies; every other member must be
 * implemented.
 */
interface VodRepository {
    suspend fun categories(): List<Category>

    /** Cached home feed for [category]; null by default. */
    suspend fun cachedHome(category: Category? = null): HomeFeed? = null

    suspend fun home(category: Category? = null): HomeFeed
    suspend fun categoryVideos(
        category: Category,
        page: Int,
        filter: Map<String, String> = emptyMap(),
    ): PagedVideos
    suspend fun filters(category: Category): List<FilterGroup>
    suspend fun search(keyword: String, page: Int): SearchResult
    @Throws(HiveException::class)
    suspend fun detail(vodId: String): VideoDetail
    /** Stream of [detail] updates for [vodId]; null by default. */
    fun detailUpdates(vodId: String): Flow<VideoDetail>? = null
    /**
     * The result is nullable, so callers must handle a missing PlaybackInfo.
     */
    suspend fun playback(vodId: String, sourceKey: String, episodeIndex: Int): PlaybackInfo?
    suspend fun ranking(category: Category? = null): List<RankingItem>
    suspend fun hotWords(): List<HotWord>
    suspend fun suggest(keyword: String): List<String>

    /** Feature flags for the active source; defaults to [AppConfig]. */
    suspend fun appConfig(): AppConfig = AppConfig()

    /** Titles the user can continue watching. */
    suspend fun continueWatching(): List<ContinueWatching>
}
