package com.garvefen.kankan.tv.browse

import androidx.compose.runtime.Composable
import com.garvefen.kankan.tv.ui.TvEmpty
import com.garvefen.kankan.tv.ui.TvLoading

/** Shared Compose lambdas for TvHomeScreen's loading and empty states. */
private object TvHomeScreenLambdas {
    /**
     * Kept in an object so recompositions reuse the same lambda instances.
     */
    val loading: @Composable () -> Unit = { TvLoading() }
    val empty: @Composable () -> Unit = { TvEmpty("暂无推荐内容，稍后再来看看") }
}
