package com.garvefen.kankan.feature.home

import com.garvefen.kankan.core.domain.Category
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun HomeViewModel.loadHomeBody(scope: CoroutineScope, pullRefresh: Boolean, category: Category, seq: Int) {
    val minVisible = if (pullRefresh) scope.launch { awaitMinVisible() } else null
    val startedAt = System.currentTimeMillis()
    try {
        val data = vod.home(category)
        // A result from a superseded load (homeSeq has moved on) is dropped and never overwrites
        // newer state.
        if (seq == homeSeq) {
            // An empty category list keeps the categories already shown.
            val cats = data.categories.ifEmpty { _state.value.categories }
            _state.update {
                it.copy(
                    categories = cats,
                    carousels = data.carousels,
                    continueWatching = it.continueWatching.ifEmpty { data.continueWatching },
                    sections = data.sections,
                    isLoading = false,
                    message = null,
                )
            }
            logStartupHomeLoad(System.currentTimeMillis() - startedAt)
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not shown as a load error.
        throw e
    } catch (e: Throwable) {
        if (seq == homeSeq) {
            _state.update { it.copy(isLoading = false, message = toUiMessage(e)) }
        }
        logStartupHomeError(e)
    } finally {
        // Runs even after cancellation, so the minimum-visible wait and any queued refresh still
        // finish.
        withContext(NonCancellable) {
            finishLoadHome(minVisible, seq)
        }
    }
}

private suspend fun HomeViewModel.finishLoadHome(minVisible: Job?, seq: Int) {
    minVisible?.join()
    if (seq == homeSeq) {
        // A refresh queued during this load runs again only once the state is decorated.
        val queuedRefresh = homeRefreshQueued && _state.value.isDecorated
        homeRefreshQueued = false
        _state.update { it.copy(isLoading = false, isRefreshing = queuedRefresh) }
        homeJob = null
        if (queuedRefresh) {
            loadHome(_state.value.selectedIndex, pullRefresh = true)
        }
    }
}
