/*
 * Collector that passes each emitted settings value straight on to the wrapped unsafeFlow
 * collector and adds nothing else.
 */
package com.garvefen.kankan.tv.player

import com.garvefen.kankan.core.domain.AppSettings
import kotlinx.coroutines.flow.FlowCollector

private class SettingsCollector(
    private val unsafeFlow: FlowCollector<AppSettings>
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        unsafeFlow.emit(value)
    }
}
