/*
 * Forwards every AppSettings value it receives, unchanged and in order, to the wrapped
 * FlowCollector by suspending on its emit.
 */
package com.garvefen.kankan.feature.player

import com.garvefen.kankan.core.domain.AppSettings
import kotlinx.coroutines.flow.FlowCollector

class AppSettingsCollector<T>(
    private val collector: FlowCollector<AppSettings>,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        collector.emit(value)
    }
}
