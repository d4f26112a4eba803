/*
 * Zero-argument callback that replaces the expanded-group set with the result of toggle applied to
 * this group's key.
 */
package com.garvefen.kankan.feature.download

import androidx.compose.runtime.MutableState

internal class ToggleGroupExpanded(
    private val group: DownloadFilmGroup,
    private val expandedGroups: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        expandedGroups.value = expandedGroups.value.toggle(group.key)
    }
}
