/*
 * Renders one play-source chip for each list index. The chip at currentSourceIndex is marked
 * selected, and clicks are reported by list position.
 */
package com.garvefen.kankan.tv.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garvefen.kankan.core.domain.PlaySource
import com.garvefen.kankan.tv.ui.TvChip

class SourceChipItem(
    private val items: List<PlaySource>,
    private val currentSourceIndex: Int,
    private val onSelectSource: (index: Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        val source = items[p2]
        TvChip(
            label = source.name.ifBlank { "线路 ${p2 + 1}" },
            selected = p2 == currentSourceIndex,
            onClick = { onSelectSource(p2) },
        )
    }
}
