package com.garvefen.kankan.feature.home

import com.garvefen.kankan.core.domain.Category
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update

internal suspend fun HomeViewModel.finishCategoryRefresh(minVisible: Job, seq: Int, category: Category) {
    minVisible.join()
    if (seq == categorySeq) {
        val currentCategory = _state.value.currentCategory
        // A queued refresh runs again only if the same category is still current.
        val again = categoryRefreshQueued && currentCategory?.id == category.id
        // Cleared before restarting, so the new run starts with nothing pending.
        categoryRefreshQueued = false
        _state.update { it.copy(isCategoryLoading = false, isCategoryRefreshing = again) }
        if (again) {
            startCategoryRefresh(category)
        }
    }
}
