/*
 * Immutable snapshot of connection flags, all false by default, where online just mirrors
 * connected.
 */
package com.garvefen.kankan.core.net

data class NetworkStatus(
    val connected: Boolean = false,
    val wifi: Boolean = false,
    val mobile: Boolean = false,
    val ethernet: Boolean = false,
    val metered: Boolean = false,
) {
    val online: Boolean get() = connected
}
