/*
 * Per-task callback that assigns the selected-id state a new set, computed by applying toggle to
 * the given task's id.
 */
package com.garvefen.kankan.feature.download

import androidx.compose.runtime.MutableState
import com.garvefen.kankan.core.download.DownloadTask

internal class ToggleTaskSelection(
    private val selectedIds: MutableState<Set<String>>,
) : (DownloadTask) -> Unit {
    override fun invoke(task: DownloadTask) {
        selectedIds.value = selectedIds.value.toggle(task.id)
    }
}
