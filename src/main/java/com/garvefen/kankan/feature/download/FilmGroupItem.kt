/*
 * Draws one entry of a lazy list of downloads by taking the DownloadFilmGroup at the given index
 * and passing it to FilmGroupBlock. It also passes the expansion flag, the selection mode and the
 * selected ids, read from the shared MutableState fields. The callbacks it builds are kept in the
 * composer's remembered slots, so an unchanged row gets the same instances on every recomposition.
 * Tapping them writes back into expandedGroups, selectedIds or pendingRemove, which recomposes the
 * list. The remember steps must run in the same order each time, because remembered values are
 * read back by position.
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
 * items is indexed directly with the list index, so every index the list asks for must hold a
 * DownloadFilmGroup. The three MutableState fields are shared with the rest of the screen: this
 * class reads them and its callbacks write them.
 */
class FilmGroupItem(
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
        // Bits in mask 6 carry the scope's state. For example, changed = 0 with a scope the
        // composer reports as changed gives dirty = 4, and an unchanged scope gives 2.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // The index uses mask 0x30 the same way: 32 when it changed, 16 when it did not.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when dirty masked by 0x93 equals 146, that is, scope and index
        // both marked unchanged (2 and 16), the 0x80 bit set and bit 1 clear.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws ClassCastException if the item is not a DownloadFilmGroup, and
            // IndexOutOfBoundsException if index is past the end of items.
            val group = items[index] as DownloadFilmGroup
            // Must be closed by endReplaceGroup below; the skip path never opens it.
            composer.startReplaceGroup(1542212365)
            sourceInformation(
                composer,
                "C*395@17950L53,396@18056L193,400@18305L134,405@18601L33,406@18689L43,408@18843L22,390@17652L1244:DownloadsScreen.kt#o5ggvo",
            )
            // Reading .value during composition subscribes this row to these states, so a later
            // write recomposes it.
            val expanded = expandedGroups.value.contains(group.key)
            val isSelecting = selecting.value
            val currentSelectedIds = selectedIds.value

            sourceInformationMarkerStart(composer, 188304463, "CC(remember):DownloadsScreen.kt#9igjgp")
            // Rebuilt only when a different group instance arrives, so the captured group.key
            // matches the group being drawn.
            val toggleExpandChanged = composer.changedInstance(group)
            var toggleExpandValue = composer.rememberedValue()
            if (toggleExpandChanged || toggleExpandValue === Composer.Empty) {
                toggleExpandValue = { expandedGroups.toggleGroup(group.key) }
                composer.updateRememberedValue(toggleExpandValue)
            }
            val onToggleExpand = toggleExpandValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 188307995, "CC(remember):DownloadsScreen.kt#9igjgp")
            val requestSelectChanged = composer.changedInstance(group)
            var requestSelectValue = composer.rememberedValue()
            if (requestSelectChanged || requestSelectValue === Composer.Empty) {
                // Entering selection also adds the group's key to the expanded set so its tasks
                // become visible. Adding a key already present leaves the set unchanged.
                requestSelectValue = {
                    enterSelection(group.key)
                    expandedGroups.value = expandedGroups.value + group.key
                }
                composer.updateRememberedValue(requestSelectValue)
            }
            val onRequestSelect = requestSelectValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 188315904, "CC(remember):DownloadsScreen.kt#9igjgp")
            // Same rule as the two callbacks above: the lambda is replaced when the group instance
            // changes.
            val toggleGroupSelectChanged = composer.changedInstance(group)
            var toggleGroupSelectValue = composer.rememberedValue()
            if (toggleGroupSelectChanged || toggleGroupSelectValue === Composer.Empty) {
                toggleGroupSelectValue = { selectedIds.toggleSelectedGroup(group.key) }
                composer.updateRememberedValue(toggleGroupSelectValue)
            }
            val onToggleGroupSelect = toggleGroupSelectValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            val repository = downloads
            val onOpenTask = openTask

            sourceInformationMarkerStart(composer, 188325275, "CC(remember):DownloadsScreen.kt#9igjgp")
            // This callback and the next two capture no per-row value, so each is built on the
            // first composition of its slot and reused afterwards.
            var enterSelectionValue = composer.rememberedValue()
            if (enterSelectionValue === Composer.Empty) {
                enterSelectionValue = { id: String? -> enterSelection(id) }
                composer.updateRememberedValue(enterSelectionValue)
            }
            val onEnterSelection = enterSelectionValue as (String?) -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 188328101, "CC(remember):DownloadsScreen.kt#9igjgp")
            var toggleSelectionValue = composer.rememberedValue()
            if (toggleSelectionValue === Composer.Empty) {
                toggleSelectionValue = { id: String -> selectedIds.toggleSelectedId(id) }
                composer.updateRememberedValue(toggleSelectionValue)
            }
            val onToggleSelection = toggleSelectionValue as (String) -> Unit
            sourceInformationMarkerEnd(composer)

            val onRequestResume = requestResume

            sourceInformationMarkerStart(composer, 188333008, "CC(remember):DownloadsScreen.kt#9igjgp")
            var requestRemoveValue = composer.rememberedValue()
            if (requestRemoveValue === Composer.Empty) {
                // Only stores the task in pendingRemove; this callback removes nothing itself.
                requestRemoveValue = { task: DownloadTask -> pendingRemove.value = task }
                composer.updateRememberedValue(requestRemoveValue)
            }
            val onRequestRemove = requestRemoveValue as (DownloadTask) -> Unit
            sourceInformationMarkerEnd(composer)

            // Runs with the same composer, so FilmGroupBlock's own groups nest inside the replace
            // group opened above.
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
        // Reached only when nothing this row depends on has changed, so the content composed
        // before is kept as is.
        composer.skipToGroupEnd()
    }
}
