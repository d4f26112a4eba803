/*
 * Turns a press and horizontal drag on a progress bar into seek callbacks for media lasting
 * durationMs. Each gesture sets dragging and calls onSeekStart, then on the down and on every move
 * of the first pointer updates dragFraction and previewMs and calls onSeekPreview. When that
 * pointer lifts or vanishes, dragging is cleared, onSeekCommit gets the last tracked position and
 * onSeekEnd follows.
 */
package com.garvefen.kankan.feature.player

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PlayerProgressBarGestureHandler(
    private val durationMs: Long,
    private val onSeekStart: () -> Unit,
    private val onSeekPreview: (Long) -> Unit,
    private val onSeekCommit: (Long) -> Unit,
    private val onSeekEnd: () -> Unit,
    private val dragging: androidx.compose.runtime.MutableState<Boolean>,
    private val dragFraction: androidx.compose.runtime.MutableState<Float>,
    private val previewMs: androidx.compose.runtime.MutableState<Long>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With no positive duration there is nothing to map positions onto, so no gesture is
        // handled at all.
        if (durationMs <= 0L) return
        awaitEachGesture {
            val down = awaitFirstDown()
            // The position is the fraction of the bar width, clamped to 0..1; for example, x=150
            // on a 300 px bar with 60000 ms gives 0.5 and 30000 ms.
            var fraction = (down.position.x / size.width).coerceIn(0f, 1f)
            dragging.value = true
            onSeekStart()
            dragFraction.value = fraction
            previewMs.value = (durationMs * fraction).toLong()
            onSeekPreview(previewMs.value)

            var event = awaitPointerEvent()
            while (true) {
                // Follow the pointer that started the drag; commit once it is lifted or gone
                val change = event.changes.firstOrNull { it.id == down.id }
                if (change == null || !change.pressed) {
                    dragging.value = false
                    onSeekCommit((fraction * durationMs).toLong())
                    onSeekEnd()
                    break
                }
                fraction = (change.position.x / size.width).coerceIn(0f, 1f)
                dragFraction.value = fraction
                previewMs.value = (durationMs * fraction).toLong()
                onSeekPreview(previewMs.value)
                change.consume()
                event = awaitPointerEvent()
            }
        }
    }
}
