package com.garvefen.kankan.feature.home

import com.garvefen.kankan.core.domain.Category
import com.garvefen.kankan.core.domain.FilterGroup
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun HomeViewModel.refreshCategory(
    groups: List<FilterGroup>,
    initial: Map<String, String>,
    category: Category,
    seq: Int
) {
    coroutineScope {
        // Runs alongside the load and is handed to cleanup afterwards.
        val spinnerJob = launch { minVisible() }
        try {
            // No groups passed in, so this category's filters are fetched first.
            val resolvedGroups = groups.ifEmpty {
                vod.filters(category)
            }
            val selection = initial.ifEmpty { defaultSelection(resolvedGroups) }
            val result = vod.categoryVideos(category, 1, selection)
            // Results from an outdated call are dropped entirely, including the cache write; a
            // matching seq means no newer refresh has changed categorySeq.
            if (seq == categorySeq) {
                categoryCache[category.id] = HomeViewModel.CategorySnapshot(
                    resolvedGroups, selection, result.items, result.page,
                    result.hasMore, result.total
                )
                val now = _state.value.currentCategory
                // The cache is filled even after the user moved to another category; only the
                // visible state needs a match.
                if (now != null && now.id == category.id) {
                    _state.update {
                        it.copy(
                            categoryLoading = false,
                            categoryGroups = resolvedGroups,
                            selection = selection,
                            categoryItems = result.items,
                            nextPage = result.page,
                            hasMore = result.hasMore,
                            totalItems = result.total
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation never shows up as a category error in the catch below.
            throw e
        } catch (e: Throwable) {
            if (seq == categorySeq) {
                val now = _state.value.currentCategory
                if (now != null && now.id == category.id) {
                    _state.update {
                        it.copy(categoryError = toUiMessage(e))
                    }
                }
            }
        } finally {
            // Cleanup must run even when the refresh is cancelled
            withContext(NonCancellable) {
                cleanupCategoryRefresh(spinnerJob, seq, category)
            }
        }
    }
}
