/*
 * Wraps one decoded page of ProtoDrama records; a missing list decodes as empty.
 */
package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.Serializable

@Serializable
data class ProtoDramaPage(
    val list: List<ProtoDrama> = emptyList(),
)
