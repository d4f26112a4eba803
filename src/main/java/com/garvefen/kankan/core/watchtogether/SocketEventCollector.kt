/*
 * Forwards every socket event it collects to the controller's onSocketEvent, one at a time,
 * suspending until each is handled.
 */
package com.garvefen.kankan.core.watchtogether

import kotlinx.coroutines.flow.FlowCollector

internal class SocketEventCollector(
    private val controller: WatchTogetherController,
) : FlowCollector<VideoTogetherSocket.Event> {
    override suspend fun emit(value: VideoTogetherSocket.Event) {
        controller.onSocketEvent(value)
    }
}
