/*
 * Describes a discovered DLNA renderer, whose id is what the controller uses to deduplicate
 * devices and check they match. A blank controlUrl marks it unable to cast, and displayName and
 * subtitle fall back to address when their fields are blank.
 */
package com.garvefen.kankan.core.cast

data class CastDevice(
    val id: String,
    val name: String = "",
    val location: String = "",
    val controlUrl: String = "",
    val manufacturer: String = "",
    val modelName: String = "",
    val address: String = "",
) {
    val hasAvTransport: Boolean get() = controlUrl.isNotBlank()

    val displayName: String
        get() = name.takeIf { it.isNotBlank() } ?: address.takeIf { it.isNotBlank() } ?: "DLNA 设备"

    val subtitle: String
        get() = listOf(manufacturer, modelName)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
            .ifBlank { address }
}
