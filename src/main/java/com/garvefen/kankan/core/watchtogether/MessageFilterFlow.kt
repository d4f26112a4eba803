/*
 * Wraps a flow so that its collectors receive only socket Message events, filtered by
 * MessageFilterCollector.
 */
package com.garvefen.kankan.core.watchtogether

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MessageFilterFlow(
    private val flow: Flow<Any?>,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        flow.collect(MessageFilterCollector<Any?>(collector))
    }
}
