package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.Serializable

/**
 * Hive 封面信息。
 */
@Serializable
data class CoverDto(
    val path: String = "",
    val thumbnailPath: String = "",
    val width: Int = 0,
    val height: Int = 0,
)
