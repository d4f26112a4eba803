/*
 * Zero-argument callback that passes every task id of one film group to enterSelection, then adds
 * that group's key to the shared expanded-group set.
 */
package com.garvefen.kankan.feature.download

import androidx.compose.runtime.MutableState

internal class EnterGroupSelection(
    private val enterSelection: (Collection<String>) -> Unit,
    private val group: DownloadFilmGroup,
    private val expandedGroups: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        enterSelection(group.tasks.map { task -> task.id })
        expandedGroups.value = expandedGroups.value + group.key
    }
}
