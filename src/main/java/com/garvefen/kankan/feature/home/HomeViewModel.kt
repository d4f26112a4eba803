/*
 * Drives the home screen through one StateFlow of HomeUiState. That state combines three things:
 * the home feed (categories, carousels, sections), a filtered and paged video list for
 * non-decorated categories, and a continue-watching row built from watch history. Decorated
 * categories get their content from vod.home. Other categories fetch filters and then page 1, and
 * the result is cached by category id, so switching back restores it without a request. Each load
 * runs in homeJob or categoryJob, and homeSeq and categorySeq are bumped on tab switches and
 * reloads so that superseded results are dropped. Pull-refresh keeps its indicator up for a
 * minimum time, and a second refresh requested during one is queued instead of run in parallel.
 */
package com.garvefen.kankan.feature.home

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvefen.kankan.core.domain.Category
import com.garvefen.kankan.core.domain.ContinueWatching
import com.garvefen.kankan.core.domain.FilterGroup
import com.garvefen.kankan.core.domain.HistoryRepository
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.VodRepository
import com.garvefen.kankan.core.domain.WatchRecord
import com.garvefen.kankan.core.network.ApiError
import com.garvefen.kankan.core.network.ApiException
import com.garvefen.kankan.core.source.hive.HiveException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * @param vod 源数据仓库
 * @param history 观看记录（供“继续观看”）
 */
class HomeViewModel(
    private val vod: VodRepository,
    private val history: HistoryRepository,
) : ViewModel() {

    /**
     * PAGE_START is the page number for every first-page request and every list reset;
     * REFRESH_MIN_VISIBLE_MS is the shortest time a pull-refresh indicator stays shown.
     */
    private companion object {
        const val PAGE_START = 1
        const val REFRESH_MIN_VISIBLE_MS = 500L

        const val STARTUP_TAG = "Startup"
    }

    /**
     * Every change goes through _state.update, so the history collector and the loaders each apply
     * their change to the latest value instead of overwriting each other's fields.
     */
    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    /** 按分类缓存筛选/选择/列表/分页，切回时不重新拉取。 */
    private data class CategorySnapshot(
        val filters: List<FilterGroup>,
        val selection: Map<String, String>,
        val videos: List<Video>,
        val page: Int,
        val hasMore: Boolean,
        val total: Int?,
    )

    /**
     * Written by firstLoad, selectFilter, startCategoryRefresh and loadMore, and never cleared
     * here, so a category that loaded once is restored on each later switch back.
     */
    private val categoryCache = mutableMapOf<Int, CategorySnapshot>()

    /** 首页加载版本号，丢弃旧请求返回（快速切 Tab 时不串台）。 */
    private var homeSeq = 0

    /** 首页加载 Job，切 Tab 时取消旧请求。 */
    private var homeJob: Job? = null
    /**
     * Set when a pull refresh arrives while a home load is running; the running load's result is
     * treated as answering it, so the flag is then cleared.
     */
    private var homeRefreshQueued = false
    /**
     * selectTab, firstLoad, startCategoryRefresh and selectFilter increment this;
     * startCategoryRefresh and loadMore compare it against a captured value to discard stale
     * results.
     */
    private var categorySeq = 0
    /**
     * Set by refreshCategory during a running refresh; checked after a successful refresh to run
     * exactly one more.
     */
    private var categoryRefreshQueued = false

    /** 分类加载 Job；切 Tab、选筛选或刷新时取消旧请求，避免旧结果串台。 */
    private var categoryJob: Job? = null

    /** 启动耗时只记一次。 */
    private var startupHomeLogged = false

    /**
     * Two independent coroutines: one keeps continueWatching in step with history, the other shows
     * cached home data and then fetches from the network.
     */
    init {
        // 观看记录变化 → 更新“继续观看”。
        viewModelScope.launch {
            history.observeAll().collect { records ->
                _state.update {
                    // Records map one-to-one in the order history emits them; an empty list clears
                    // the row.
                    val cont = records.map { r -> r.toContinueWatching() }
                    it.copy(continueWatching = cont)
                }
            }
        }
        viewModelScope.launch {
            // applyCachedHome finishes before loadHome starts, so cached sections are already
            // present and loadHome's willLoad check skips the full-screen loading state.
            applyCachedHome()
            loadHome()
        }
    }

    /** 选顶层类型：清空分类状态；装饰类型走首页分区加载，其他用缓存或走首片（filters + 列表）。 */
    fun selectTab(index: Int) {
        val snapshot = _state.value
        // Re-selecting the current tab resets nothing; a decorated tab reloads its feed unless one
        // is already loading, and any other tab is a no-op.
        if (snapshot.selectedIndex == index && snapshot.categories.isNotEmpty()) {
            val category = snapshot.currentCategory
            if (category != null && category.isDecorated && !snapshot.homeLoading) {
                loadHome(index)
            }
            return
        }

        // An out-of-range index leaves all state untouched.
        val category = snapshot.categories.getOrNull(index) ?: return
        // Both jobs are cancelled and both counters bumped, so in-flight results from the old tab
        // are ignored; refreshes queued for the old tab are dropped as well.
        homeJob?.cancel()
        categoryJob?.cancel()
        homeSeq++
        categorySeq++
        homeRefreshQueued = false
        categoryRefreshQueued = false

        // Moving to a decorated tab keeps the current carousels and sections on screen until its
        // own feed arrives; a non-decorated tab clears them. Either way, the list state resets to
        // page 1.
        _state.update {
            it.copy(
                selectedIndex = index,
                carousels = if (category.isDecorated) it.carousels else emptyList(),
                sections = if (category.isDecorated) it.sections else emptyList(),
                homeLoading = false,
                homeRefreshing = false,
                filters = emptyList(),
                selectedFilters = emptyMap(),
                videos = emptyList(),
                categoryLoading = false,
                categoryRefreshing = false,
                categoryError = null,
                page = PAGE_START,
                hasMore = true,
                loadingMore = false,
                categoryTotal = null,
            )
        }

        // Example: a non-decorated tab with id 5 that loaded before is restored from its snapshot
        // with no request; if 5 is not cached, firstLoad fetches filters and page 1.
        if (category.isDecorated) {
            loadHome(index)
        } else if (categoryCache.containsKey(category.id)) {
            applySnapshot(category)
        } else {
            firstLoad(category)
        }
    }

    /** 启动时先用缓存的首页数据填充；仅在仍是同一 Tab 且尚无分区时生效。 */
    private suspend fun applyCachedHome() {
        val index = _state.value.selectedIndex
        // Any cache failure other than cancellation counts as a miss; cancellation is rethrown so
        // the coroutine still stops.
        val cached = try {
            vod.cachedHome()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            null
        } ?: return
        // The cache read suspends, so the tab may have changed or a load may have filled sections
        // meanwhile; in both cases the cached feed is dropped rather than overwriting newer state.
        if (_state.value.selectedIndex != index || _state.value.sections.isNotEmpty()) return
        _state.update {
            it.copy(
                categories = cached.categories.ifEmpty { it.categories },
                carousels = cached.carousels,
                sections = cached.sections,
                homeLoading = false,
                homeError = null,
            )
        }
        Log.d(STARTUP_TAG, "首页缓存命中：${cached.sections.size} 个分区 / ${cached.carousels.size} 个轮播")
    }

    /** 下拉刷新：重拉首页分区。 */
    fun refreshHome() {
        loadHome(_state.value.selectedIndex, pullRefresh = true)
    }

    /**
     * The index is resolved to a category before launching, so a later tab change does not change
     * what this load fetches.
     */
    private fun loadHome(index: Int = _state.value.selectedIndex, pullRefresh: Boolean = false) {
        val activeLoad = homeJob
        // Only one home load runs at a time. While one is active, a pull refresh just raises the
        // refreshing flag and marks itself queued, and a plain call is dropped.
        if (activeLoad?.isActive == true) {
            if (pullRefresh) {
                homeRefreshQueued = true
                _state.update { it.copy(homeRefreshing = true) }
            }
            return
        }
        val category = _state.value.categories.getOrNull(index)
        // The blocking loading state appears only when no sections exist yet; with content on
        // screen the load runs in the background.
        val willLoad = _state.value.sections.isEmpty()
        _state.update {
            it.copy(
                homeLoading = willLoad,
                homeRefreshing = pullRefresh,
                homeError = null,
            )
        }
        // Any later selectTab or loadHome increments homeSeq, so this load's result is then
        // ignored.
        val seq = ++homeSeq
        homeJob = viewModelScope.launch {
            val start = SystemClock.elapsedRealtime()
            // The delay starts alongside the request and is joined afterwards. For example, a 200
            // ms response waits until 500 ms, while a 700 ms response waits no longer.
            val minVisible = if (pullRefresh) launch { awaitMinVisible() } else null
            try {
                val feed = vod.home(category)
                // The stale check comes before the join, so a superseded load exits without
                // waiting out the delay.
                if (seq != homeSeq) return@launch
                minVisible?.join()
                // 排队中的下拉刷新由本次结果满足。
                homeRefreshQueued = false
                _state.update {
                    it.copy(
                        categories = feed.categories.ifEmpty { it.categories },
                        carousels = feed.carousels,
                        sections = feed.sections,
                        homeLoading = false,
                        homeRefreshing = false,
                        homeError = null,
                    )
                }
                // The measured time includes any wait for the minimum-visible delay.
                logStartupHomeLoad(SystemClock.elapsedRealtime() - start)
                // 非装饰类型：未缓存时拉首片，下拉刷新时刷新已缓存的列表。
                if (category != null && !category.isDecorated) {
                    if (!categoryCache.containsKey(category.id)) {
                        firstLoad(category)
                    } else if (pullRefresh) {
                        startCategoryRefresh(category)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // Errors from superseded loads are ignored; a current one clears both loading
                // flags and sets a UI message.
                if (seq != homeSeq) return@launch
                minVisible?.join()
                homeRefreshQueued = false
                _state.update { it.copy(homeLoading = false, homeRefreshing = false, homeError = t.toUiMessage()) }
                logStartupHomeError(t)
            }
        }
    }

    /** 拉取分类筛选与第一页列表，结果写入缓存。 */
    private fun firstLoad(category: Category) {
        // The list is reset before fetching so the previous category's filters and items are not
        // shown under this one.
        categoryJob?.cancel()
        categorySeq++
        categoryRefreshQueued = false
        _state.update {
            it.copy(
                filters = emptyList(),
                selectedFilters = emptyMap(),
                videos = emptyList(),
                categoryLoading = true,
                categoryRefreshing = false,
                categoryError = null,
                page = PAGE_START,
                hasMore = true,
                categoryTotal = null,
            )
        }
        categoryJob = viewModelScope.launch {
            try {
                val filters = vod.filters(category)
                val selection = defaultSelection(filters)
                val page = vod.categoryVideos(category, PAGE_START, selection)
                // The snapshot is cached before the current-tab check, so a result that arrives
                // after the user left is kept for their return.
                categoryCache[category.id] = CategorySnapshot(filters, selection, page.items, page.page, page.hasMore, page.total)
                if (_state.value.currentCategory?.id != category.id) return@launch
                _state.update {
                    it.copy(
                        filters = filters,
                        selectedFilters = selection,
                        videos = page.items,
                        categoryLoading = false,
                        page = page.page,
                        hasMore = page.hasMore,
                        categoryTotal = page.total,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // A failure is not cached, so returning to this tab later runs firstLoad again; an
                // error for a tab no longer shown is dropped.
                if (_state.value.currentCategory?.id != category.id) return@launch
                _state.update { it.copy(categoryLoading = false, categoryError = t.toUiMessage()) }
            }
        }
    }

    /** 切回缓存命中的分类：直接恢复筛选、列表与分页。 */
    private fun applySnapshot(category: Category) {
        // Does nothing without a snapshot; selectTab checks the cache before calling.
        val snap = categoryCache[category.id] ?: return
        _state.update {
            it.copy(
                filters = snap.filters,
                selectedFilters = snap.selection,
                videos = snap.videos,
                categoryLoading = false,
                categoryRefreshing = false,
                categoryError = null,
                page = snap.page,
                hasMore = snap.hasMore,
                loadingMore = false,
                categoryTotal = snap.total,
            )
        }
    }

    /** 下拉刷新当前分类；刷新中再次触发则排队。 */
    fun refreshCategory() {
        val snapshot = _state.value
        val category = snapshot.currentCategory ?: return
        // Decorated categories have no list of their own; refreshHome covers them.
        if (category.isDecorated) return
        // However many calls arrive during a refresh, they collapse into a single queued refresh.
        if (snapshot.categoryRefreshing) {
            categoryRefreshQueued = true
            return
        }
        startCategoryRefresh(category)
    }

    private fun startCategoryRefresh(category: Category) {
        // Filters and selection are read before launching, so the request and the cached snapshot
        // use the values from the start of the refresh.
        val filters = _state.value.filters
        val selection = _state.value.selectedFilters
        categoryJob?.cancel()
        val seq = ++categorySeq
        // categoryLoading is cleared so the current list stays visible under the refresh indicator
        // rather than a full loading state.
        _state.update { it.copy(categoryLoading = false, categoryRefreshing = true, categoryError = null) }
        categoryJob = viewModelScope.launch {
            // Same minimum-visible pattern as the home refresh: the list update waits until at
            // least REFRESH_MIN_VISIBLE_MS has passed.
            val minVisible = launch { awaitMinVisible() }
            try {
                val page = vod.categoryVideos(category, PAGE_START, selection)
                minVisible.join()
                categoryCache[category.id] = CategorySnapshot(filters, selection, page.items, page.page, page.hasMore, page.total)
                if (seq != categorySeq) return@launch
                _state.update {
                    it.copy(
                        videos = page.items,
                        categoryLoading = false,
                        categoryRefreshing = false,
                        categoryError = null,
                        page = page.page,
                        hasMore = page.hasMore,
                        categoryTotal = page.total,
                    )
                }
                // The queued refresh starts after the state update, so refreshCategory sees
                // categoryRefreshing false and starts a refresh instead of queuing again.
                if (categoryRefreshQueued) {
                    categoryRefreshQueued = false
                    refreshCategory()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                if (seq != categorySeq) return@launch
                minVisible.join()
                _state.update { it.copy(categoryLoading = false, categoryRefreshing = false, categoryError = t.toUiMessage()) }
            }
        }
    }

    /**
     * 选某分组的某项：更新选择并重新拉第一页。
     * @param groupName 分组名
     * @param value 选中项值
     */
    fun selectFilter(groupName: String, value: String) {
        val snap = _state.value
        val category = snap.currentCategory ?: return
        if (category.isDecorated) return
        // Choosing the value that is already selected does nothing.
        if (snap.selectedFilters[groupName] == value) return // 同值不重拉
        // Only this group's entry changes; e.g. {type=a, year=b} with (year, c) becomes {type=a,
        // year=c}.
        val selection = (snap.selectedFilters + (groupName to value))
        val filters = snap.filters
        categoryJob?.cancel()
        // The bump makes any loadMore started under the old selection discard its page.
        categorySeq++
        categoryRefreshQueued = false
        _state.update {
            it.copy(
                selectedFilters = selection,
                videos = emptyList(),
                categoryLoading = true,
                categoryRefreshing = false,
                categoryError = null,
                page = PAGE_START,
                hasMore = true,
                categoryTotal = null,
            )
        }
        categoryJob = viewModelScope.launch {
            try {
                val page = vod.categoryVideos(category, PAGE_START, selection)
                categoryCache[category.id] = CategorySnapshot(filters, selection, page.items, page.page, page.hasMore, page.total)
                // Both category and selection must still match to show the page; a page for an
                // older selection is still cached.
                if (_state.value.currentCategory?.id != category.id || _state.value.selectedFilters != selection) return@launch
                _state.update {
                    it.copy(
                        videos = page.items,
                        categoryLoading = false,
                        page = page.page,
                        hasMore = page.hasMore,
                        categoryTotal = page.total,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // An error is shown as long as the category is unchanged, without comparing the
                // selection.
                if (_state.value.currentCategory?.id != category.id) return@launch
                _state.update { it.copy(categoryLoading = false, categoryError = t.toUiMessage()) }
            }
        }
    }

    /** 上拉加载下一页，按 id 去重后追加。 */
    fun loadMore() {
        val snap = _state.value
        val category = snap.currentCategory ?: return
        // Paging is blocked while any other list load, refresh or page load is running, or once
        // the source reports no more pages.
        if (category.isDecorated || snap.loadingMore || snap.categoryLoading || snap.categoryRefreshing || !snap.hasMore) return
        // Example: with page 2 loaded this requests 3; the stored page then becomes whatever
        // number the response reports.
        val page = snap.page + 1
        val selection = snap.selectedFilters
        val seq = categorySeq
        _state.update { it.copy(loadingMore = true) }
        // This job is not stored in categoryJob, so tab or filter changes do not cancel it. The
        // check below discards its result if the list was reloaded or the category or selection
        // has changed.
        viewModelScope.launch {
            try {
                val result = vod.categoryVideos(category, page, selection)
                // If any check fails, only loadingMore is reset; the fetched page is neither shown
                // nor cached.
                if (seq != categorySeq || _state.value.currentCategory?.id != category.id || _state.value.selectedFilters != selection) {
                    _state.update { it.copy(loadingMore = false) }
                    return@launch
                }
                _state.update {
                    // Existing items keep their order, and distinctBy keeps the first occurrence
                    // of each id: ids [1,2,3] plus [3,4] give [1,2,3,4].
                    val merged = (it.videos + result.items).distinctBy { v -> v.id }
                    // A page without a total keeps the previous total.
                    val total = result.total ?: it.categoryTotal
                    // The cache is written inside the update lambda so it matches the merged list;
                    // if update retries the lambda, the cache is written again with the recomputed
                    // values.
                    categoryCache[category.id] =
                        CategorySnapshot(it.filters, selection, merged, result.page, result.hasMore, total)
                    it.copy(
                        videos = merged,
                        page = result.page,
                        hasMore = result.hasMore,
                        loadingMore = false,
                        categoryTotal = total,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // 追页失败：只复位加载标记，不置错误。
                _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    /** 重试首页。 */
    fun retryHome() {
        loadHome(_state.value.selectedIndex)
    }

    /** 重试当前分类。 */
    fun retryCategory() {
        val category = _state.value.currentCategory
        if (category != null && !category.isDecorated) {
            // Empty filters mean the first load never produced filters, so the whole first load is
            // repeated; otherwise the list is refreshed with the current selection.
            if (_state.value.filters.isEmpty()) firstLoad(category) else refreshCategory()
        } else {
            // A decorated tab, or no category at all, retries the home feed.
            loadHome(_state.value.selectedIndex)
        }
    }

    /**
     * startupHomeLogged is shared with logStartupHomeError, so only the first home result is
     * logged, whether it succeeded or failed.
     */
    private fun logStartupHomeLoad(elapsedMs: Long) {
        if (startupHomeLogged) return
        startupHomeLogged = true
        Log.d(STARTUP_TAG, "首页网络耗时 ${elapsedMs}ms")
    }

    private fun logStartupHomeError(e: Throwable) {
        if (startupHomeLogged) return
        startupHomeLogged = true
        Log.d(STARTUP_TAG, "首页网络失败：${e.message}")
    }

    /**
     * The pull-refresh flags stay set for at least [REFRESH_MIN_VISIBLE_MS], even when a load
     * finishes sooner.
     */
    // Keeps the refresh indicator visible for a minimum time.
    private suspend fun awaitMinVisible() {
        // delay is cancellable, so cancelling the parent load also ends this wait.
        delay(REFRESH_MIN_VISIBLE_MS)
    }

    /** 每分组默认值取第一个选项；分组无选项时用空串。 */
    private fun defaultSelection(filters: List<FilterGroup>): Map<String, String> =
        filters.associate { it.name to (it.options.firstOrNull()?.value ?: "") }

    /**
     * Progress is passed on only when a positive duration is recorded; otherwise it is null.
     */
    private fun WatchRecord.toContinueWatching() = ContinueWatching(
        video = video,
        sourceKey = sourceKey,
        sourceName = sourceName,
        episodeIndex = episodeIndex,
        episodeName = episodeName,
        progress = if (durationMs > 0) progress else null,
    )

    /**
     * Network-level failures of both exception types share one retry message, and known Hive
     * stages get fixed text. Any other error of these two types shows its own message when that is
     * not blank, else a generic retry text; every other Throwable gets the generic text.
     */
    private fun Throwable.toUiMessage(): String = when (this) {
        is HiveException -> when (stage) {
            HiveException.Stage.NETWORK -> "网络不给力，点我重试"
            // The exception's message is appended, or a wait-and-retry hint when it is blank or
            // null.
            HiveException.Stage.PROTO_DISABLED -> "数据源能力未开启：${message.orEmpty().ifBlank { "请稍后再试" }}"
            HiveException.Stage.UNAUTHORIZED -> "登录已失效，请重新登录"
            else -> message?.takeIf { it.isNotBlank() } ?: "加载失败，点我重试"
        }
        is ApiException -> when (error) {
            ApiError.Network, ApiError.Timeout -> "网络不给力，点我重试"
            else -> message?.takeIf { it.isNotBlank() } ?: "加载失败，点我重试"
        }
        else -> "加载失败，点我重试"
    }
}
