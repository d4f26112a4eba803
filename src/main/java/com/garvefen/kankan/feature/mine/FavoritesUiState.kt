/*
 * Immutable favorites screen state that starts out loading with no items; selected holds video
 * ids, not whole records.
 */
package com.garvefen.kankan.feature.mine

import com.garvefen.kankan.core.domain.WatchRecord

data class FavoritesUiState(
    val loading: Boolean = true,
    val items: List<WatchRecord> = emptyList(),
    val editing: Boolean = false,
    val selected: Set<String> = emptySet(),
    val pendingRemove: WatchRecord? = null,
)
