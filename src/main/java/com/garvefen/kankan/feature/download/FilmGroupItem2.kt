/*
 * Composes one DownloadFilmGroup entry of a lazy list through FilmGroupBlock. The entry takes its
 * expanded, selecting and selected-id values from shared MutableState fields. Callbacks that
 * depend on the group are re-remembered whenever a different group instance shows up. The others
 * are created once per slot and reused. Every callback writes back into the same shared state, so
 * one tap recomposes each row that reads it. The steps follow the same order as FilmGroupItem, and
 * they must stay in a fixed order for the remembered slots to line up.
 */
package com.garvefen.kankan.feature.download

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.garvefen.kankan.core.download.DownloadRepository
import com.garvefen.kankan.core.download.DownloadTask
import kotlin.jvm.internal.Lambda

/**
 * The list index is applied to items as is, so that list must line up with the indices the lazy
 * list produces. expandedGroups, selectedIds and pendingRemove are shared with the rest of the
 * screen.
 */
class FilmGroupItem2(
    private val items: List<Any?>,
    private val downloads: DownloadRepository,
    private val openTask: (DownloadTask) -> Unit,
    private val requestResume: (DownloadTask) -> Unit,
    private val expandedGroups: MutableState<Set<String>>,
    private val selecting: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val enterSelection: (String?) -> Unit,
    private val pendingRemove: MutableState<DownloadTask?>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        // Mark scope and index as changed or unchanged when the caller left them undecided
        var dirty = changed
        // If the caller left the scope's bits in mask 6 empty, the composer decides: 4 for
        // changed, 2 for unchanged.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // Likewise for the index in mask 0x30. For example, changed = 0 and an unchanged index
        // yields 16.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // When scope and index are both unchanged (2 | 16), the 0x80 bit is set and bit 1 is
        // clear, the masked value is 146 and the row is skipped.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // A non-DownloadFilmGroup item fails here with ClassCastException, and an index beyond
            // items.size with IndexOutOfBoundsException.
            val group = items[index] as DownloadFilmGroup
            // Opens the group that endReplaceGroup closes after FilmGroupBlock returns.
            composer.startReplaceGroup(63666571)
            sourceInformation(
                composer,
                "C*333@14385L53,334@14491L193,338@14740L134,343@15036L33,344@15124L43,346@15278L22,328@14087L1244:DownloadsScreen.kt#o5ggvo",
            )
            // These reads happen during composition, so a change to any of the three states
            // recomposes this entry.
            val expanded = expandedGroups.value.contains(group.key)
            val isSelecting = selecting.value
            val currentSelectedIds = selectedIds.value

            sourceInformationMarkerStart(composer, -275032559, "CC(remember):DownloadsScreen.kt#9igjgp")
            val toggleExpandChanged = composer.changedInstance(group)
            var toggleExpandValue = composer.rememberedValue()
            // Reuses the stored toggle unless the group instance changed or the slot is still
            // empty.
            if (toggleExpandChanged || toggleExpandValue === Composer.Empty) {
                toggleExpandValue = { expandedGroups.toggleGroup(group.key) }
                composer.updateRememberedValue(toggleExpandValue)
            }
            val onToggleExpand = toggleExpandValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -275029027, "CC(remember):DownloadsScreen.kt#9igjgp")
            val requestSelectChanged = composer.changedInstance(group)
            var requestSelectValue = composer.rememberedValue()
            if (requestSelectChanged || requestSelectValue === Composer.Empty) {
                // Turns selection mode on for this group and expands it in the same step. A second
                // add of the same key leaves the expanded set unchanged.
                requestSelectValue = {
                    enterSelection(group.key)
                    expandedGroups.value = expandedGroups.value + group.key
                }
                composer.updateRememberedValue(requestSelectValue)
            }
            val onRequestSelect = requestSelectValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -275021118, "CC(remember):DownloadsScreen.kt#9igjgp")
            val toggleGroupSelectChanged = composer.changedInstance(group)
            var toggleGroupSelectValue = composer.rememberedValue()
            // Recreated with the same rule as the two callbacks above, keyed on the group
            // instance.
            if (toggleGroupSelectChanged || toggleGroupSelectValue === Composer.Empty) {
                toggleGroupSelectValue = { selectedIds.toggleSelectedGroup(group.key) }
                composer.updateRememberedValue(toggleGroupSelectValue)
            }
            val onToggleGroupSelect = toggleGroupSelectValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            val repository = downloads
            val onOpenTask = openTask

            sourceInformationMarkerStart(composer, -275011747, "CC(remember):DownloadsScreen.kt#9igjgp")
            // It forwards only to enterSelection and captures nothing from the row, so the first
            // instance is kept for good.
            var enterSelectionValue = composer.rememberedValue()
            if (enterSelectionValue === Composer.Empty) {
                enterSelectionValue = { id: String? -> enterSelection(id) }
                composer.updateRememberedValue(enterSelectionValue)
            }
            val onEnterSelection = enterSelectionValue as (String?) -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -275008921, "CC(remember):DownloadsScreen.kt#9igjgp")
            var toggleSelectionValue = composer.rememberedValue()
            // Built once and then reused, because the id arrives as an argument rather than being
            // captured.
            if (toggleSelectionValue === Composer.Empty) {
                toggleSelectionValue = { id: String -> selectedIds.toggleSelectedId(id) }
                composer.updateRememberedValue(toggleSelectionValue)
            }
            val onToggleSelection = toggleSelectionValue as (String) -> Unit
            sourceInformationMarkerEnd(composer)

            val onRequestResume = requestResume

            sourceInformationMarkerStart(composer, -275004014, "CC(remember):DownloadsScreen.kt#9igjgp")
            var requestRemoveValue = composer.rememberedValue()
            if (requestRemoveValue === Composer.Empty) {
                // Stores the chosen task in pendingRemove and replaces any task already waiting
                // there.
                requestRemoveValue = { task: DownloadTask -> pendingRemove.value = task }
                composer.updateRememberedValue(requestRemoveValue)
            }
            val onRequestRemove = requestRemoveValue as (DownloadTask) -> Unit
            sourceInformationMarkerEnd(composer)

            // The group, the state snapshot and all callbacks go to FilmGroupBlock in this fixed
            // positional order.
            FilmGroupBlock(
                group,
                expanded,
                isSelecting,
                currentSelectedIds,
                onToggleExpand,
                onRequestSelect,
                onToggleGroupSelect,
                repository,
                onOpenTask,
                onEnterSelection,
                onToggleSelection,
                onRequestResume,
                onRequestRemove,
                composer,
                805306368,
                390,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Keeps the content composed earlier when neither scope nor index changed.
        composer.skipToGroupEnd()
    }
}
