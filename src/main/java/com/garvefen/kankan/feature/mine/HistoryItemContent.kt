/*
 * Lazy list item body that looks up the entry at the given index, treats it as a watch record and
 * renders it as a history row.
 */
package com.garvefen.kankan.feature.mine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garvefen.kankan.core.domain.WatchRecord

private class HistoryItemContent(
    private val items: List<Any>,
    private val editing: Boolean,
    private val selected: Set<String>,
    private val onClick: (WatchRecord) -> Unit
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the entry is not a WatchRecord.
        val r = items[index] as WatchRecord
        // A row is checked when its video id is in the selected set; the click lambda is
        // remembered per onClick and record.
        HistoryRow(
            record = r,
            editing = editing,
            checked = r.video.id in selected,
            onClick = remember(onClick, r) { { onClick(r) } },
        )
    }
}
