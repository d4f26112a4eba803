package com.garvefen.kankan.feature.player

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvefen.kankan.core.danmaku.DanmakuItem
import com.garvefen.kankan.core.danmaku.DanmakuMode
import com.garvefen.kankan.core.danmaku.DanmakuSettings
import com.garvefen.kankan.core.danmaku.isBlockedBy

/**
 * The frame-by-frame danmaku simulation, kept out of the Compose tree: timeline cursor advance,
 * track packing and removals happen in [advance], and each danmaku is painted via [forEachActive].
 *
 * Anti-collision is a simple "first track free" scheduler: a track is reusable once its previous
 * danmaku is fully clear of the entry point (scroll) or has expired (top/bottom). The number of
 * timeline entries taken per frame is capped.
 */
internal class DanmakuEngine {
    val active = ArrayList<ActiveDanmaku>(60)

    // Up to 10 scroll tracks and 2 tracks each for top/bottom danmaku.
    private val scrollFreeAt = LongArray(10)
    private val topFreeAt = LongArray(2)
    private val bottomFreeAt = LongArray(2)
    private var cursor = 0
    private var needsSeek = true
    private var lastNowMs = 0L

    fun reset() {
        active.clear()
        scrollFreeAt.fill(0L)
        topFreeAt.fill(0L)
        bottomFreeAt.fill(0L)
        cursor = 0
        needsSeek = true
        lastNowMs = 0L
    }

    /** Visit the on-screen danmaku. The caller paints each one; nothing is allocated here. */
    inline fun forEachActive(block: (ActiveDanmaku) -> Unit) {
        for (i in active.indices) block(active[i])
    }

    fun advance(
        timeline: DanmakuTimeline,
        nowMs: Long,
        playing: Boolean,
        viewport: IntSize,
        density: Density,
        measurer: TextMeasurer,
        settings: DanmakuSettings,
    ) {
        val vpW = viewport.width
        val vpH = viewport.height
        if (vpW <= 0 || vpH <= 0) return // pre-layout frame — don't burn the one-shot seek

        if (needsSeek) {
            // Starting one second early lets entries from the last second still pass the spawn
            // window check below.
            cursor = timeline.indexAtOrAfter(nowMs - 1000L)
            needsSeek = false
            lastNowMs = nowMs
        }
        // A real discontinuity (seek / rewind / jump) invalidates the cursor and all track
        // reservations.
        if (nowMs < lastNowMs - 600L ||
            nowMs > lastNowMs + 3000L
        ) {
            // Moving back more than 600 ms or forward more than 3 s counts as a jump; smaller
            // steps are treated as normal frame gaps.
            active.clear()
            scrollFreeAt.fill(0L)
            topFreeAt.fill(0L)
            bottomFreeAt.fill(0L)
            cursor = timeline.indexAtOrAfter(nowMs - 1000L)
        }
        // This is updated before the paused return, so position changes while paused are measured
        // from the latest value.
        lastNowMs = nowMs
        if (!playing) return // paused: keep what's on screen where it is.

        var i = 0
        while (i < active.size) {
            // In-place removal keeps draw order; the index advances only when nothing was removed.
            if (nowMs >= active[i].endMs) active.removeAt(i) else i++
        }

        val rowH = trackHeightPx(density, settings)
        // A non-positive row height gives no usable track count, so nothing is spawned.
        if (rowH <= 0f) return
        val topPadPx = with(density) { 6.dp.toPx() }
        val trackSpacePx = with(density) { 8.dp.toPx() }
        val gapPx = with(density) { 8.dp.toPx() }
        // The usable area is 20% to 100% of the viewport height.
        val area = vpH * settings.areaPercent.coerceIn(0.2f, 1.0f)
        val scrollTracks = trackCount(area, rowH, 10, topPadPx, trackSpacePx)
        val fixedTracks = trackCount(area, rowH, 2, topPadPx, trackSpacePx)
        // No track fits into the area: spawn nothing.
        if (scrollTracks <= 0 && fixedTracks <= 0) return
        val scrollDurMs = scrollDurationMs(settings.speed)

        // At most 12 timeline entries per frame, at most 60 danmaku on screen.
        var spawned = 0
        // The cap of 12 counts blocked and skipped entries too; any backlog drains over later
        // frames.
        while (cursor < timeline.size && spawned < 12) {
            val t = timeline.timeMs[cursor]
            // Entries up to one second ahead are consumed and spawned now.
            if (t > nowMs + 1000L) break
            val item = timeline.items[cursor]
            // The cursor moves on whether or not the entry spawns, so stale, blocked or over-cap
            // entries are dropped, never retried.
            cursor++
            spawned++
            if (t >= nowMs - 1000L && active.size < 60 &&
                !isBlockedBy(item.text, settings.blockedWords)
            ) {
                spawn(item, nowMs, viewport, gapPx, scrollTracks, fixedTracks, scrollDurMs, measurer, settings)
            }
        }
    }

    private fun spawn(
        item: DanmakuItem,
        nowMs: Long,
        viewport: IntSize,
        gapPx: Float,
        scrollTracks: Int,
        fixedTracks: Int,
        scrollDurMs: Long,
        measurer: TextMeasurer,
        settings: DanmakuSettings,
    ) {
        val baseSp = settings.sizeSp
        val scaledSp = (baseSp * (item.sizeSp / 24f)).coerceIn(12f, 28f)
        val layout = measurer.measure(
            AnnotatedString(item.text),
            TextStyle(fontSize = scaledSp.sp),
            maxLines = 1,
        )
        val w = layout.size.width.toFloat()
        when (item.mode) {
            DanmakuMode.SCROLL -> {
                if (scrollTracks <= 0) return
                // With no free track the danmaku is dropped.
                val track = pickTrack(scrollFreeAt, scrollTracks, nowMs) ?: return
                // Reserve only until this text (plus the gap) clears the right edge, not the full
                // traversal.
                val fraction = ((w + gapPx) / (viewport.width + w)).coerceIn(0f, 1f)
                scrollFreeAt[track] = nowMs + (scrollDurMs * fraction).toLong()
                active.add(ActiveDanmaku(item, layout, DanmakuMode.SCROLL, track, nowMs, nowMs + scrollDurMs, w))
            }

            DanmakuMode.TOP -> {
                if (fixedTracks <= 0) return
                val track = pickTrack(topFreeAt, fixedTracks, nowMs) ?: return
                // Top and bottom danmaku hold their track for the full 4 s lifetime.
                topFreeAt[track] = nowMs + 4000L
                active.add(ActiveDanmaku(item, layout, DanmakuMode.TOP, track, nowMs, nowMs + 4000L, w))
            }

            DanmakuMode.BOTTOM -> {
                if (fixedTracks <= 0) return
                val track = pickTrack(bottomFreeAt, fixedTracks, nowMs) ?: return
                bottomFreeAt[track] = nowMs + 4000L
                active.add(ActiveDanmaku(item, layout, DanmakuMode.BOTTOM, track, nowMs, nowMs + 4000L, w))
            }
        }
    }

    /** Picks the track that frees up earliest; null when even that one is still busy. */
    private fun pickTrack(freeAt: LongArray, count: Int, nowMs: Long): Int? {
        var best = -1
        var bestTime = Long.MAX_VALUE
        for (i in 0 until count) {
            // Strict comparison picks the lowest index on ties.
            if (freeAt[i] < bestTime) {
                bestTime = freeAt[i]
                best = i
            }
        }
        // best stays -1 only when count is 0.
        return if (best >= 0 && bestTime <= nowMs) best else null
    }
}
