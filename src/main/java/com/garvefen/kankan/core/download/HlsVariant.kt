/*
 * Describes one HLS variant stream; resolution and audio group may be null.
 */
package com.garvefen.kankan.core.download

internal data class HlsVariant(
    val url: String,
    val bandwidth: Long,
    val resolution: String?,
    val audioGroup: String?,
)
