/*
 * Maps each watch-together event onto the caller-owned showWatchTogether state and a short toast
 * of its message: RoomDissolved hides the sheet, OpenDialog shows it. Writing that MutableState
 * makes Compose readers recompose.
 */
package com.garvefen.kankan.tv

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.garvefen.kankan.core.watchtogether.WatchTogetherEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects [WatchTogetherEvent]s and closes the watch-together sheet when the room
 * is dissolved, showing the event's message.
 */
private class WatchTogetherEventCollector(
    private val context: Context,
    private val showWatchTogether: MutableState<Boolean>,
) : FlowCollector<WatchTogetherEvent> {
    /**
     * As an expression body, this when must cover every event subtype to compile.
     */
    override suspend fun emit(value: WatchTogetherEvent) = when (value) {
        is WatchTogetherEvent.RoomDissolved -> {
            showWatchTogether.value = false
            Toast.makeText(context, value.message, Toast.LENGTH_SHORT).show()
        }
        is WatchTogetherEvent.OpenDialog -> {
            showWatchTogether.value = true
            Toast.makeText(context, value.message, Toast.LENGTH_SHORT).show()
        }
    }
}
