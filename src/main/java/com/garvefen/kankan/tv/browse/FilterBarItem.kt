package com.garvefen.kankan.tv.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.garvefen.kankan.core.domain.FilterGroup
import com.garvefen.kankan.core.domain.FilterOption
import com.garvefen.kankan.tv.ui.TvChip

internal class FilterBarItem(
    private val items: List<FilterOption>,
    private val selected: Map<String, String>,
    private val group: FilterGroup,
    private val onSelect: (String, String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val option = items[index]
        // Selection is looked up by group name, so groups with equal names share one selection.
        val isSelected = selected[group.name] == option.value
        // Rebuilt only when onSelect, group or option changes.
        val onClick = remember(onSelect, group, option) { { onSelect(group.name, option.value) } }
        TvChip(option.text, isSelected, onClick, Modifier, true)
    }
}
