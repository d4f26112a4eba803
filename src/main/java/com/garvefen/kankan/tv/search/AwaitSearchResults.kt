/*
 * Turns the search UI state into a snapshot flow of a readiness flag and suspends the caller until
 * it first becomes true.
 */
package com.garvefen.kankan.tv.search

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.garvefen.kankan.feature.search.SearchPhase
import com.garvefen.kankan.feature.search.SearchUiState
import kotlinx.coroutines.flow.first

/**
 * The result is always true, because first only returns a value that passes its predicate.
 */
internal suspend fun awaitSearchResults(state: State<SearchUiState>): Boolean =
    // 挂起直到进入结果阶段且结果非空
    snapshotFlow {
        val value = state.value
        value.phase == SearchPhase.RESULTS && value.results.isNotEmpty()
    }.first { it }
