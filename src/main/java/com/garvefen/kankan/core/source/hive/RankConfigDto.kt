/*
 * Immutable, serializable value describing one rank configuration.
 */
package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoded input may omit any key.
 */
@Serializable
data class RankConfigDto(
    val id: Int = 0,
    val name: String = "",
    val description: String = "",
    val sortOrder: Int = 0,
    val mode: Int = 0,
    val hotType: Int = 0,
    val cate: Int = 0,
    val pageSize: Int = 0,
    val state: Int = 0
)
