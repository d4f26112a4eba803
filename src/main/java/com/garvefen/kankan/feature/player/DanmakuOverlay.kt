/*
 * Draws danmaku comments over the video with Compose. A per-frame coroutine advances a
 * DanmakuClock from the player position and play state, then has a DanmakuEngine update its active
 * items against a DanmakuTimeline built from the items and user offset, storing the clock time in
 * frameTime. The Canvas reads frameTime and engine.active and places each item by mode: scrolling
 * items cross their lane, TOP and BOTTOM items stay centred. Helper functions derive lane height,
 * lane count and scroll duration from settings.
 */
package com.garvefen.kankan.feature.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvefen.kankan.core.danmaku.DanmakuItem
import com.garvefen.kankan.core.danmaku.DanmakuMode
import com.garvefen.kankan.core.danmaku.DanmakuSettings

private const val LOOKAHEAD_MS = 1_000L
private const val SEEK_BACK_TOLERANCE_MS = 600L
private const val SEEK_FORWARD_TOLERANCE_MS = 3_000L

private const val SCROLL_TRACKS = 10
private const val FIXED_TRACKS = 2
private const val MAX_SPAWN_PER_FRAME = 12
private const val MAX_ON_SCREEN = 60

private const val BASE_SCROLL_DURATION_MS = 8_000f
private const val MIN_SCROLL_DURATION_MS = 6_000f
private const val MAX_SCROLL_DURATION_MS = 12_000f
private const val FIXED_DURATION_MS = 4_000L

private const val BASE_SIZE_SP = 24f
private const val MIN_ITEM_SIZE_SP = 12f
private const val MAX_ITEM_SIZE_SP = 28f
private const val TRACK_PITCH = 1.7f
private const val ITEM_GAP_DP = 8f
private const val TOP_PADDING_DP = 6f
private const val BOTTOM_PADDING_DP = 8f

private val DANMAKU_SHADOW = Shadow(
    color = Color.Black.copy(alpha = 0.55f),
    offset = Offset(1f, 1f),
    blurRadius = 2f,
)

/**
 * Top‑down danmaku renderer drawn over the video surface. Scroll items occupy horizontal lanes
 * and slide right‑to‑left; TOP items are centred in fixed lanes from the top and BOTTOM items in
 * fixed lanes from the bottom.
 */
@Composable
fun DanmakuOverlay(
    items: List<DanmakuItem>,
    positionMs: Long,
    playing: Boolean = true,
    settings: DanmakuSettings,
    modifier: Modifier = Modifier,
) {
    val safeSettings = remember(settings) { settings.normalized() }
    val playbackOffsetMs = safeSettings.offsetMs
    // Built once per danmaku source and user offset, not per slider tick.
    val timeline = remember(items, playbackOffsetMs) {
        DanmakuTimeline(items, safeSettings.offsetMs)
    }
    val engine = remember { DanmakuEngine() }
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // These wrappers let the long-running frame loop read the newest position, play state and
    // settings without restarting the LaunchedEffect on each change.
    val latestPositionMs by rememberUpdatedState(positionMs)
    val latestPlaying by rememberUpdatedState(playing)
    val latestSettings by rememberUpdatedState(safeSettings)
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    // Holds the clock time of the last advanced frame; the Canvas reads it while drawing, so each
    // write schedules a redraw.
    var frameTime by remember { mutableLongStateOf(0L) }
    val clock = remember { DanmakuClock() }
    val enabled = safeSettings.enabled

    // Restarts only when the timeline or enabled flag changes; when disabled or empty it resets
    // engine and clock to the current position and ends without a frame loop.
    LaunchedEffect(timeline, enabled) {
        if (!enabled || timeline.size == 0) {
            engine.reset()
            clock.reset(latestPositionMs)
            frameTime = latestPositionMs
            return@LaunchedEffect
        }
        engine.reset()
        clock.reset(latestPositionMs)
        frameTime = latestPositionMs
        while (true) {
            // Runs once per display frame, so the clock time rather than raw positionMs drives
            // both the engine and drawing.
            withFrameNanos { frameNanos ->
                val now = clock.advance(frameNanos, latestPositionMs, latestPlaying)
                engine.advance(
                    timeline = timeline,
                    nowMs = now,
                    playing = latestPlaying,
                    viewport = viewport,
                    density = density,
                    measurer = textMeasurer,
                    settings = latestSettings,
                )
                frameTime = now
            }
        }
    }

    Canvas(modifier = modifier.fillMaxSize().onSizeChanged { viewport = it }) {
        if (!safeSettings.enabled) return@Canvas
        val now = frameTime
        // Vertical band danmaku may use, with areaPercent clamped to 0.2..1; a 1080 px canvas at
        // 0.5 gives 540 px.
        val area = size.height * safeSettings.areaPercent.coerceIn(0.2f, 1f)
        val trackHeight = trackHeightPx(this, safeSettings)
        if (trackHeight <= 0f) return@Canvas
        val topPad = TOP_PADDING_DP.dp.toPx()
        val bottomPad = BOTTOM_PADDING_DP.dp.toPx()
        val gap = ITEM_GAP_DP.dp.toPx()

        for (i in 0 until engine.active.size) {
            val item = engine.active[i]
            val color = if (safeSettings.unifiedWhite) Color.White else Color(item.item.colorArgb)
            // Item alpha is scaled by user opacity; with unifiedWhite every item starts from
            // opaque white.
            val alpha = (color.alpha * safeSettings.opacity).coerceIn(0f, 1f)
            val textHeight = item.layout.size.height.toFloat()
            val x: Float
            val y: Float
            when (item.mode) {
                DanmakuMode.SCROLL -> {
                    // Lifetime is floored at 1 ms so the division never divides by zero.
                    val duration = (item.endMs - item.startMs).coerceAtLeast(1L).toFloat()
                    val progress = ((now - item.startMs) / duration).coerceIn(0f, 1f)
                    // At progress 0 the text sits at the right edge; at 1 it has moved width plus
                    // text width plus gap, fully off the left. Width 1000, text 200, gap 8 at
                    // progress 0.5 gives x = 1000 − 604 = 396.
                    x = size.width - progress * (size.width + item.textWidth + gap)
                    y = topPad + item.track * trackHeight + (trackHeight - textHeight) / 2f
                }
                DanmakuMode.TOP -> {
                    x = (size.width - item.textWidth) / 2f
                    y = topPad + item.track * trackHeight + (trackHeight - textHeight) / 2f
                }
                DanmakuMode.BOTTOM -> {
                    x = (size.width - item.textWidth) / 2f
                    // Lanes count upward from the area's bottom edge minus its padding, so lane 0
                    // is the lowest.
                    y = area - bottomPad - (item.track + 1) * trackHeight + (trackHeight - textHeight) / 2f
                }
            }
            // Items whose top falls at or below the area limit are skipped, not clipped.
            if (y >= area) continue
            drawText(item.layout, color, Offset(x, y), alpha, DANMAKU_SHADOW)
        }
    }
}

/**
 * Font size is clamped to 12..28 sp and multiplied by 1.7, so 24 sp gives a 40.8 sp lane,
 * converted to pixels by the density.
 */
internal fun trackHeightPx(density: Density, settings: DanmakuSettings): Float =
    with(density) {
        (settings.sizeSp.coerceIn(MIN_ITEM_SIZE_SP, MAX_ITEM_SIZE_SP) * TRACK_PITCH).sp.toPx()
    }

internal fun trackCount(
    availableHeight: Float,
    trackHeight: Float,
    maxTracks: Int,
    topPadding: Float,
    bottomPadding: Float,
): Int {
    // Gives zero for no lane height or usable space; otherwise whole lanes fit, e.g. 500 px minus
    // 6 and 8 padding leaves 486, /40 = 12, capped at maxTracks.
    if (trackHeight <= 0f) return 0
    val usable = availableHeight - topPadding - bottomPadding
    if (usable <= 0f) return 0
    return minOf(maxTracks, (usable / trackHeight).toInt())
}

/**
 * Speed is clamped to 0.5..2 so 8000 ms becomes 4000..16000, then clamped to 6000..12000: speed 1
 * gives 8000, speed 2 gives 6000, speed 0.5 gives 12000.
 */
internal fun scrollDurationMs(speed: Float): Long =
    (BASE_SCROLL_DURATION_MS / speed.coerceIn(0.5f, 2f))
        .coerceIn(MIN_SCROLL_DURATION_MS, MAX_SCROLL_DURATION_MS)
        .toLong()
