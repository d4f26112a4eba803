/*
 * Zero-argument callback that replaces the selected-id set with the result of toggleAll over every
 * task id in the group.
 */
package com.garvefen.kankan.feature.download

import androidx.compose.runtime.MutableState

internal class ToggleGroupSelection(
    private val group: DownloadFilmGroup,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selectedIds.value = selectedIds.value.toggleAll(group.tasks.map { task -> task.id })
    }
}
