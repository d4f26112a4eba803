/*
 * Holds one video record decoded with kotlinx.serialization, and every field has a default, so
 * input missing any key still decodes instead of failing.
 */
package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.Serializable

/**
 * Under the default Json settings, fields still equal to their defaults are left out when
 * encoding.
 */
@Serializable
data class VideoDto(
    val id: Int = 0,
    val title: String = "",
    val titleOld: String = "",
    val path: String = "",
    val format: String = "",
    val type: Int = 0,
    val source: String = "",
    val sourceCn: String = "",
    val sourceOld: String = "",
    val season: Int = 0,
    val episode: Int = 0,
    val isVip: Boolean = false,
    val dramaId: Int = 0,
    val priority: Int = 0,
    val classType: Int = 0,
    val sort: Long = 0,
    val size: Long = 0,
    val time: Long = 0,
)
