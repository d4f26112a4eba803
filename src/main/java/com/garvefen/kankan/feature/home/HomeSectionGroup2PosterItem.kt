/*
 * Renders one poster in a horizontally scrolling home row. The lazy list calls invoke with a slot
 * index, and the Video at that index in items is drawn as a PosterCell 240dp wide with a 16:9
 * ratio. A click lambda that passes that Video to onOpenDetail is cached in the composer, so
 * recompositions reuse it instead of building a new one. items and onOpenDetail are fixed at
 * construction, and every index must fall inside items.
 */
package com.garvefen.kankan.feature.home

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.ui.components.PosterCell
import kotlin.jvm.functions.Function4

// 点击海报时打开详情
private fun Group2OpenDetailLambda(
    onOpenDetail: (Video) -> Unit,
    item: Video,
): () -> Unit = { onOpenDetail(item) }

// 横滚列表中的海报项（宽 240dp，16:9）
class HomeSectionGroup2PosterItem(
    private val items: List<Video>,
    private val onOpenDetail: (Video) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C178@8826L22:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        // For each bit group the caller left unset, the composer is asked whether the value
        // changed: 4 or 32 marks the scope or the index as changed, and 2 or 16 marks it as
        // unchanged.
        if ((`$changed` and 6) == 0) `$dirty` = `$dirty` or
            (if (`$composer`.changed(`$this$items`)) 4 else 2)
        if ((`$changed` and 0x30) == 0) `$dirty` = `$dirty` or
            (if (`$composer`.changed(index)) 32 else 16)
        // Example: with $changed 0 and no change reported, $dirty is 18, and 18 and 0x93 gives 18,
        // not 0x92, so the body still runs. Skipping also needs the 0x80 bit from the caller and
        // bit 0 clear.
        if (`$composer`.shouldExecute((`$dirty` and 0x93) != 0x92, `$dirty` and 1)) {
            if (isTraceInProgress()) traceEventStart(-632812321, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            // List.get throws if index is outside items.
            val item = items[index]
            `$composer`.startReplaceGroup(-649502425)
            sourceInformation(`$composer`, "C*408@15720L26,404@15528L241:HomeScreen.kt#yq5cf1")
            sourceInformationMarkerStart(`$composer`, -852229755, "CC(remember):HomeScreen.kt#9igjgp")
            val invalid = `$composer`.changed(onOpenDetail) or `$composer`.changedInstance(item)
            var remembered = `$composer`.rememberedValue()
            // The lambda is rebuilt on first composition (empty slot), when onOpenDetail changes,
            // or when item is a different instance.
            if (invalid || remembered === Composer.Empty) {
                remembered = Group2OpenDetailLambda(onOpenDetail, item)
                `$composer`.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            // This must stay paired with the marker start above.
            sourceInformationMarkerEnd(`$composer`)
            // Default mask 12 flags the two false arguments as defaulted.
            PosterCell(item, Modifier.width(240.dp), false, false, 16f / 9f, onClick, `$composer`, Video.`$stable` or 24624, 12)
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else `$composer`.skipToGroupEnd()
    }
}
