/*
 * Passes on only the socket's Message events to the wrapped collector and silently drops every
 * other value.
 */
package com.garvefen.kankan.core.watchtogether

import kotlinx.coroutines.flow.FlowCollector

internal class MessageFilterCollector<T>(
    private val collector: FlowCollector<Any?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is VideoTogetherSocket.Event.Message) {
            collector.emit(value)
        }
    }
}
