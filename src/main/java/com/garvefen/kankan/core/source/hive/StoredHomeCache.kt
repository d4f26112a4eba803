/*
 * Serializable record pairing category tabs with a savedAt number; missing fields decode to their
 * defaults.
 */
package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.Serializable

@Serializable
data class StoredHomeCache(
    val savedAt: Long = 0,
    val tabs: List<CateTabDto> = emptyList(),
)
