/*
 * Serializable video record holding identifiers, a file path, size, time, format, season and
 * episode numbers, and source and title names in both current and old forms.
 */
package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.Serializable

/**
 * Each field defaults to zero, an empty string or false, so keys missing from the input still
 * decode.
 */
@Serializable
data class ProtoVideo(
    val id: Int = 0,
    val title: String = "",
    val titleOld: String = "",
    val path: String = "",
    val size: Long = 0,
    val time: Long = 0,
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
    val sort: Long = 0
)
