/*
 * Renders one film group row of a lazy list by reading shared Compose state and handing it, with
 * callback objects, to FilmGroupBlock. The callbacks wrap the same MutableState holders, so
 * expansion, selection and pending removal changes flow back through them and recompose the row.
 * Callbacks that depend on the group are remembered with the group as key, so they are rebuilt
 * only when a different group lands at this index.
 */
package com.garvefen.kankan.feature.download

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garvefen.kankan.core.download.DownloadRepository

private class FilmGroupItemContent(
    private val items: List<DownloadFilmGroup>,
    private val downloads: DownloadRepository,
    private val openTask: (String) -> Unit,
    private val requestResume: (String) -> Unit,
    private val expandedGroupsState: MutableState<Set<String>>,
    private val selectingState: MutableState<Boolean>,
    private val selectedIdsState: MutableState<Set<String>>,
    private val enterSelection: (String) -> Unit,
    private val pendingRemoveState: MutableState<DownloadFilmGroup?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val group = items[index]
        val isExpanded = expandedGroupsState.value.contains(group.key)
        // Reading each state's value here subscribes this row to its changes, so toggling
        // selection recomposes it.
        val selecting = selectingState.value
        val selectedIds = selectedIdsState.value
        FilmGroupBlock(
            group = group,
            isExpanded = isExpanded,
            selecting = selecting,
            selectedIds = selectedIds,
            onToggle = remember(group) { ToggleGroupAction(group, expandedGroupsState) },
            onLongPress = remember(group) { LongPressGroupAction(enterSelection, group, expandedGroupsState) },
            onSelect = remember(group) { SelectGroupAction(group, selectedIdsState) },
            downloads = downloads,
            openTask = openTask,
            onPick = remember { ToggleSelectionAction(enterSelection) },
            onDeselect = remember { DeselectAction(selectedIdsState) },
            onResume = requestResume,
            onRemove = remember { RemoveRequestAction(pendingRemoveState) },
        )
    }
}
