package com.garvefen.kankan.feature.mine

import com.garvefen.kankan.core.domain.Video

/**
 * trendingLoading defaults to true, so a fresh state reads as still loading.
 */
data class MineUiState(
    val trending: List<Video> = emptyList(),
    val trendingLoading: Boolean = true,
)
