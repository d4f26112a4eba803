/*
 * Drives the ranking screen. On creation it loads the categories, then fetches the first
 * category's ranking, and publishes every change through one StateFlow of RankingUiState. Category
 * and ranking loads share a single job slot, so starting any load cancels the one before it.
 * Fetched lists are cached by category id, so select can show a tab that was already loaded
 * without fetching again. Failures become short display messages, while coroutine cancellation is
 * rethrown.
 */
package com.garvefen.kankan.feature.ranking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.garvefen.kankan.core.domain.Category
import com.garvefen.kankan.core.domain.RankingItem
import com.garvefen.kankan.core.domain.VodRepository
import com.garvefen.kankan.core.network.ApiError
import com.garvefen.kankan.core.network.ApiException
import com.garvefen.kankan.core.source.hive.HiveException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RankingViewModel(
    private val vod: VodRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(RankingUiState())
    val state: StateFlow<RankingUiState> = _state.asStateFlow()

    // Cache by category id so switching back is instant.
    private val cache = mutableMapOf<Int, List<RankingItem>>()
    private var job: Job? = null

    init {
        loadCategories()
    }

    private fun loadCategories() {
        job?.cancel()
        job = viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            runCatching { vod.categories() }
                .onSuccess { cats ->
                    _state.update { it.copy(categories = cats, selectedIndex = 0, loading = true) }
                    request(cats.firstOrNull())
                }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    _state.update { it.copy(loading = false, refreshing = false, error = e.toUiMessage()) }
                }
        }
    }

    fun select(index: Int) {
        val s = _state.value
        // Re-tapping the current tab, or passing an out-of-range index, does nothing.
        if (s.selectedIndex == index) return
        val category = s.categories.getOrNull(index) ?: return
        job?.cancel()
        // Items are cleared first so the old tab's list never shows under the new tab, and request
        // then sees an empty list and keeps loading true.
        _state.update { it.copy(selectedIndex = index, items = emptyList(), loading = true, refreshing = false, error = null) }
        val cached = cache[category.id]
        // A cache hit returns without fetching; the tab keeps that list until a refresh or retry
        // fetches it again.
        if (cached != null) {
            _state.update { it.copy(items = cached, loading = false) }
            return
        }
        request(category)
    }

    fun refresh() {
        // Repeated pulls are ignored; refreshing is cleared when a ranking request or category
        // load ends, or when another tab is selected.
        if (_state.value.refreshing) return
        _state.update { it.copy(refreshing = true, error = null) }
        if (_state.value.categories.isEmpty()) loadCategories() else request(_state.value.currentCategory)
    }

    fun retry() {
        if (_state.value.categories.isEmpty()) loadCategories() else {
            _state.update { it.copy(loading = true, error = null) }
            request(_state.value.currentCategory)
        }
    }

    private fun request(category: Category?) {
        job?.cancel()
        job = viewModelScope.launch {
            // Example: refreshing a tab that shows 20 items leaves loading false, so the list
            // stays visible; an empty tab shows the full loading state.
            _state.update { it.copy(loading = it.items.isEmpty(), error = null) }
            try {
                val items = vod.ranking(category)
                // The cache is filled even when the result is discarded below, so returning to
                // that tab later is instant.
                if (category != null) cache[category.id] = items
                // Guard against a stale response landing after the user switched categories
                // again: only apply if the category we asked for still matches the current one.
                if (_state.value.currentCategory?.id == category?.id || category == null) {
                    _state.update {
                        it.copy(items = items, loading = false, refreshing = false, error = null)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that a load cancelled by a newer one is not shown as an error.
                throw e
            } catch (e: Throwable) {
                if (_state.value.currentCategory?.id == category?.id || category == null) {
                    _state.update {
                        it.copy(loading = false, refreshing = false, error = e.toUiMessage())
                    }
                }
            }
        }
    }

    /**
     * Network failures map to a retry prompt, other known failures show their own message when it
     * is not blank, and anything else gets the generic failure text.
     */
    private fun Throwable.toUiMessage(): String = when (this) {
        is HiveException -> when (stage) {
            HiveException.Stage.NETWORK -> "网络不给力，点我重试"
            HiveException.Stage.PROTO_DISABLED -> "排行榜暂不可用：数据源能力未开启"
            else -> message?.takeIf { it.isNotBlank() } ?: "榜单加载失败，点我重试"
        }
        is ApiException -> when (error) {
            ApiError.Network, ApiError.Timeout -> "网络不给力，点我重试"
            else -> message?.takeIf { it.isNotBlank() } ?: "榜单加载失败，点我重试"
        }
        else -> "榜单加载失败，点我重试"
    }
}
