/*
 * Draws one grid cell for a favorite record, taking the editing flag and selection from the shared
 * state. A tap toggles that video's selection while editing and otherwise opens its detail by
 * video id. A long press requests removal only outside editing.
 */
package com.garvefen.kankan.feature.mine

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue

import com.garvefen.kankan.core.domain.WatchRecord

private class ItemContent(
    private val items: List<Any?>,
    private val state: State<FavoritesUiState>,
    private val viewModel: FavoritesViewModel,
    private val onOpenDetail: (String) -> Unit,
) :
    @Composable
    LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        // The cast is unchecked, so a non-WatchRecord item here throws ClassCastException.
        val record = items[i] as WatchRecord
        val s by state
        // The click handlers read state.value when the event fires rather than the captured s, so
        // they see the current editing flag.
        FavoriteCell(
            video = record.video,
            editing = s.editing,
            selected = record.video.id in s.selected,
            onClick = {
                if (state.value.editing) viewModel.toggleSelect(record.video.id)
                else onOpenDetail(record.video.id)
            },
            onLongClick = {
                if (!state.value.editing) viewModel.requestRemove(record)
            },
        )
    }
}
