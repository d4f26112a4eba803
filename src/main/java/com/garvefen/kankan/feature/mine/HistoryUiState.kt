/*
 * Screen state for watch history; selected holds video ids, and the defaults mean loading, with
 * nothing shown or chosen.
 */
package com.garvefen.kankan.feature.mine

import com.garvefen.kankan.core.domain.WatchRecord

data class HistoryUiState(
    val loading: Boolean = true,
    val records: List<WatchRecord> = emptyList(),
    val editing: Boolean = false,
    val selected: Set<String> = emptySet(),
    val confirmClear: Boolean = false,
)
