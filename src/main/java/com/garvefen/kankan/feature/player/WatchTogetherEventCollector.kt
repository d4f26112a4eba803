/*
 * Reacts to watch-together events: when the room is dissolved, it hides the watch-together UI by
 * clearing showWatchTogether and shows the event's message in a long toast, while other events are
 * ignored.
 */
package com.garvefen.kankan.feature.player

import android.content.Context
import android.widget.Toast
import com.garvefen.kankan.core.watchtogether.WatchTogetherEvent
import kotlinx.coroutines.flow.FlowCollector

internal class WatchTogetherEventCollector<T>(
    private val context: Context,
    private val showWatchTogether: androidx.compose.runtime.MutableState<Boolean>,
) : FlowCollector<WatchTogetherEvent> {
    override suspend fun emit(value: WatchTogetherEvent) {
        if (value is WatchTogetherEvent.RoomDissolved) {
            showWatchTogether.value = false
            Toast.makeText(context, value.message, Toast.LENGTH_LONG).show()
        }
    }
}
