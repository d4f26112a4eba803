/*
 * Shares install status events app-wide: publishers call publish, and listeners collect events.
 */
package com.garvefen.kankan.core.update

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object UpdateInstallBus {
    private val _events = MutableSharedFlow<InstallEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<InstallEvent> = _events

    fun publish(status: Int, message: String, needsInstallPermission: Boolean = false) {
        // tryEmit never suspends; events emitted with no collector are not kept, and events beyond
        // eight buffered ones are dropped.
        _events.tryEmit(InstallEvent(status, message, needsInstallPermission))
    }
}
