package com.garvefen.kankan.core.update

import kotlinx.coroutines.flow.FlowCollector

internal class InstallEventCollector(
    private val controller: UpdateController
) : FlowCollector<InstallEvent> {
    override suspend fun emit(value: InstallEvent) {
        controller.handleInstallEvent(value)
    }
}
