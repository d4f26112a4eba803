/*
 * Turns touches on the player surface into playback actions and a centred indicator. One pointer
 * handler takes taps, double taps and long presses; a second decides once per drag whether it
 * seeks (horizontal) or changes brightness or volume (vertical, by the half of the width where the
 * drag began). Both handlers write the shared `hud` state, which picks what `GestureHudView`
 * draws. The play/pause indicator clears itself on a timer, while the others clear when their
 * gesture ends. A seek drag calls onSeekStart, then onSeekPreview on each move, then onSeekCommit
 * and onSeekEnd on release; a cancelled seek gets only onSeekEnd.
 */
package com.garvefen.kankan.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvefen.kankan.core.player.formatPlayerTime
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.roundToInt

private const val MIN_SEEK_DRAG_SPAN_MS = 90_000f

private const val MAX_SEEK_DRAG_SPAN_MS = 600_000f

/**
 * Share of the duration that a full-width drag covers, clamped to 90 s to 10 min: a 30 min video
 * gives 180,000 ms, a 5 min video's 30,000 ms is raised to 90,000, and a 3 h video's 1,080,000 ms
 * is capped at 600,000.
 */
private const val SEEK_DRAG_SPAN_RATIO = 0.10f

@Composable
fun PlayerGestureLayer(
    enabled: Boolean,
    positionMs: Long,
    durationMs: Long,
    brightness: Float,
    volume: Float,
    isPlaying: Boolean,
    onBrightness: (Float) -> Unit,
    onVolume: (Float) -> Unit,
    onTap: () -> Unit,
    onTogglePlay: () -> Unit,
    onSeekStart: () -> Unit,
    onSeekPreview: (Long) -> Unit,
    onSeekCommit: (Long) -> Unit,
    onSeekEnd: () -> Unit,
    onLongPressStart: () -> Unit,
    onLongPressEnd: () -> Unit,
    modifier: Modifier = Modifier,
    onPlayPauseHudChanged: (Boolean) -> Unit = {}
) {
    // A null value means no indicator is drawn.
    var hud by remember { mutableStateOf<GestureHud?>(null) }
    // Lets the press callback tell a plain release from the end of a long press, so onLongPressEnd
    // fires once per long press.
    var longPressing by remember { mutableStateOf(false) }
    // The pointerInput blocks are keyed only on `enabled` and keep running across recompositions,
    // so they read these wrappers to see the latest values and callbacks without restarting
    // gesture detection.
    val currentPositionMs by rememberUpdatedState(positionMs)
    val currentDurationMs by rememberUpdatedState(durationMs)
    val currentBrightness by rememberUpdatedState(brightness)
    val currentVolume by rememberUpdatedState(volume)
    val currentIsPlaying by rememberUpdatedState(isPlaying)
    val currentOnTogglePlay by rememberUpdatedState(onTogglePlay)
    val currentOnBrightness by rememberUpdatedState(onBrightness)
    val currentOnVolume by rememberUpdatedState(onVolume)
    val currentOnTap by rememberUpdatedState(onTap)
    val currentOnSeekStart by rememberUpdatedState(onSeekStart)
    val currentOnSeekPreview by rememberUpdatedState(onSeekPreview)
    val currentOnSeekCommit by rememberUpdatedState(onSeekCommit)
    val currentOnSeekEnd by rememberUpdatedState(onSeekEnd)
    val currentOnLongPressStart by rememberUpdatedState(onLongPressStart)
    val currentOnLongPressEnd by rememberUpdatedState(onLongPressEnd)
    val currentOnPlayPauseHudChanged by rememberUpdatedState(onPlayPauseHudChanged)
    // Restarts whenever `hud` changes, but only the play/pause indicator gets the 800 ms timer.
    LaunchedEffect(hud) {
        if (hud !is GestureHud.PlayPause) {
            return@LaunchedEffect
        }
        try {
            delay(800)
            hud = null
        } finally {
            // Runs on cancellation too, so the listener hears false whether the timer expires,
            // another indicator replaces this one, or the layer leaves composition.
            currentOnPlayPauseHudChanged(false)
        }
    }
    Box(
        modifier = modifier
            .pointerInput(enabled) {
                // When disabled, the block ends at once and no taps are detected; a change of
                // `enabled` restarts the block.
                if (!enabled) {
                    return@pointerInput
                }
                // A double tap builds the indicator from `!currentIsPlaying` before toggling, so
                // it shows the state playback is switching to.
                detectTapGestures(
                    onTap = { currentOnTap() },
                    onDoubleTap = {
                        currentOnPlayPauseHudChanged(true)
                        hud = GestureHud.PlayPause(playing = !currentIsPlaying)
                        currentOnTogglePlay()
                    },
                    onLongPress = {
                        longPressing = true
                        currentOnLongPressStart()
                        hud = GestureHud.SpeedBoost
                    },
                    onPress = {
                        tryAwaitRelease()
                        if (longPressing) {
                            // onPress runs for every press and resumes once the press ends or is
                            // cancelled; only a press that became a long press resets the flag and
                            // clears the speed indicator.
                            longPressing = false
                            currentOnLongPressEnd()
                            hud = null
                        }
                    }
                )
            }
            .pointerInput(enabled) {
                if (!enabled) {
                    return@pointerInput
                }
                // 0 = undecided, 1 = seek, 2 = brightness (left half), 3 = volume (right half)
                var mode = 0
                // Shared by the callbacks of one drag and reset in onDragStart. `dragX` and
                // `dragY` hold the total movement since the drag began.
                var startX = 0f
                var dragX = 0f
                var dragY = 0f
                var startPosition = 0L
                var targetPosition = 0L
                var startBrightness = 0.5f
                var startVolume = 0.5f
                detectDragGestures(
                    onDragStart = { offset ->
                        mode = 0
                        startX = offset.x
                        dragX = 0f
                        dragY = 0f
                        startPosition = currentPositionMs
                        targetPosition = startPosition
                        startBrightness = currentBrightness
                        startVolume = currentVolume
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        dragX += dragAmount.x
                        dragY += dragAmount.y
                        if (mode == 0) {
                            // The mode is chosen once, when total movement first leaves a 10 dp
                            // square. Ties go to seeking. At density 2 the slop is 20 px: a drag
                            // of (25, -8) seeks, while (5, -22) starting at x = 100 on a 1080 px
                            // wide surface picks brightness.
                            val slop = 10.dp.toPx()
                            if (abs(dragX) > slop || abs(dragY) > slop) {
                                mode = if (abs(dragX) >= abs(dragY)) 1 else if (startX < size.width / 2f) 2 else 3
                                // Fires only on the move that picks seek mode, never again in the
                                // same drag.
                                if (mode == 1) currentOnSeekStart()
                            }
                        }
                        when (mode) {
                            1 -> {
                                // With an unknown duration, seek mode shows no indicator and sends
                                // no preview, though the start and end callbacks still fire.
                                if (currentDurationMs > 0L) {
                                    // Works from the total drag and the position at drag start,
                                    // not from step-by-step deltas, so moving back to the start
                                    // point returns the original position.
                                    targetPosition = horizontalDragTarget(
                                        startPositionMs = startPosition,
                                        deltaX = dragX,
                                        widthPx = size.width.toFloat(),
                                        durationMs = currentDurationMs
                                    )
                                    // The delta is measured from the position at drag start, so
                                    // the indicator shows the net jump.
                                    hud = GestureHud.Seek(targetPosition, targetPosition - startPosition)
                                    currentOnSeekPreview(targetPosition)
                                }
                            }
                            2 -> {
                                // Dragging up (negative y) raises the level, and a full-height
                                // drag moves it by about 0.71. Starting at 0.5, a drag of -0.7 of
                                // the height adds 0.7/1.4 = 0.5, reaching 1.0.
                                val value = (startBrightness - dragY / (size.height * 1.4f)).coerceIn(0f, 1f)
                                currentOnBrightness(value)
                                hud = GestureHud.Brightness(value)
                            }
                            3 -> {
                                val value = (startVolume - dragY / (size.height * 1.4f)).coerceIn(0f, 1f)
                                currentOnVolume(value)
                                hud = GestureHud.Volume(value)
                            }
                        }
                    },
                    onDragEnd = {
                        if (mode == 1) {
                            // Commits only when the duration is known, so no target computed from
                            // a zero duration is sent. onSeekEnd always closes a seek drag.
                            if (currentDurationMs > 0L) currentOnSeekCommit(targetPosition)
                            currentOnSeekEnd()
                        }
                        if (mode != 0) hud = null
                        mode = 0
                    },
                    onDragCancel = {
                        if (mode == 1) currentOnSeekEnd()
                        if (mode != 0) hud = null
                        mode = 0
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Centred, overriding the Box's top-start alignment.
        hud?.let { GestureHudView(it, Modifier.align(Alignment.Center)) }
    }
}

/**
 * Top-level lambdas, so the same instances are passed on every recomposition.
 */
private val speedBoostContent: @Composable () -> Unit = {
    Text("2x", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

private val brightnessIcon: @Composable () -> Unit = {
    XjkIcon(AppIcons.brightness, contentDescription = null, size = 18.dp, tint = Color.White)
}

private val volumeIcon: @Composable () -> Unit = {
    XjkIcon(AppIcons.volume, contentDescription = null, size = 18.dp, tint = Color.White)
}

@Composable
private fun GestureHudView(hud: GestureHud, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(10.dp)
    when (hud) {
        is GestureHud.Seek -> HudPill(modifier, shape) {
            Text(formatPlayerTime(hud.targetMs), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The sign is added here, and formatPlayerTime gets only the magnitude of the delta.
            Text(
                text = "${if (hud.deltaMs >= 0) "+" else "-"}${formatPlayerTime(abs(hud.deltaMs))}",
                color = Color.White.copy(alpha = .75f),
                fontSize = 12.sp
            )
        }
        is GestureHud.PlayPause -> Box(
            modifier = modifier
                .size(64.dp)
                .background(Color.Black.copy(alpha = .42f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // `playing` is the state after the toggle, so starting playback shows the pause icon.
            XjkIcon(if (hud.playing) AppIcons.pause else AppIcons.play, contentDescription = null, size = 32.dp, tint = Color.White)
        }
        is GestureHud.SpeedBoost -> HudPill(modifier, shape, speedBoostContent)
        is GestureHud.Brightness -> HudPill(modifier, shape) { LevelRow(brightnessIcon, hud.value) }
        is GestureHud.Volume -> HudPill(modifier, shape) { LevelRow(volumeIcon, hud.value) }
    }
}

@Composable
private fun HudPill(modifier: Modifier, shape: RoundedCornerShape, content: @Composable () -> Unit) {
    // Shared dark, rounded backdrop for the seek, speed and level indicators, stacking its content
    // centred.
    Column(
        modifier = modifier
            .background(Color.Black.copy(alpha = .62f), shape)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) { content() }
}

@Composable
private fun LevelRow(icon: @Composable () -> Unit, value: Float) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        icon()
        // A fixed 110 dp track with a filled bar drawn over it.
        Box(
            modifier = Modifier
                .width(110.dp)
                .height(4.dp)
                .background(Color.White.copy(alpha = .28f), RoundedCornerShape(2.dp))
        ) {
            // Fill width is 110 dp times the clamped level, e.g. 0.35 gives 38.5 dp.
            Box(
                modifier = Modifier
                    .width(110.dp * value.coerceIn(0f, 1f))
                    .height(4.dp)
                    .background(Color.White, RoundedCornerShape(2.dp))
            )
        }
        // Rounded to a whole percent, e.g. 0.456 shows 46%.
        Text("${(value * 100).roundToInt()}%", color = Color.White, fontSize = 12.sp)
    }
}

/**
 * Milliseconds covered by dragging across the full width, per the ratio and bounds above.
 */
internal fun seekDragSpanMs(durationMs: Long): Float =
    (durationMs * SEEK_DRAG_SPAN_RATIO).coerceIn(MIN_SEEK_DRAG_SPAN_MS, MAX_SEEK_DRAG_SPAN_MS)

/**
 * Maps a horizontal drag to a clamped playback position. Example: start 60,000 ms, width 1000 px,
 * deltaX 250, duration 1,800,000 ms gives a span of 180,000 ms and a target of 60,000 + 0.25 ×
 * 180,000 = 105,000 ms.
 */
internal fun horizontalDragTarget(startPositionMs: Long, deltaX: Float, widthPx: Float, durationMs: Long): Long {
    // Guards the division and the span; with zero width or an unknown duration the position stays
    // where it was.
    if (widthPx <= 0f || durationMs <= 0L) return startPositionMs
    // toLong truncates toward zero, then the result is kept within 0 and the duration, so a drag
    // past either end stops there.
    return (startPositionMs + deltaX / widthPx * seekDragSpanMs(durationMs)).toLong().coerceIn(0L, durationMs)
}
