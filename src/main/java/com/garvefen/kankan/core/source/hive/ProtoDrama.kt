/*
 * Holds one drama record as decoded by kotlinx.serialization: descriptive text, rating, hit
 * counters, flags, and two ProtoVideo lists for videos and downloads.
 */
package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a record missing any key still decodes, taking 0, an empty
 * string, false or an empty list.
 */
@Serializable
data class ProtoDrama(
    val id: Int = 0,
    val name: String = "",
    val area: String = "",
    val brief: String = "",
    val intro: String = "",
    val actor: String = "",
    val director: String = "",
    val tag: String = "",
    val clazz: String = "",
    val remark: String = "",
    val year: Int = 0,
    val stars: Float = 0f,
    val starsCount: Int = 0,
    val cateType1: Int = 0,
    val cateType2: Int = 0,
    val coverPath: String = "",
    val coverThumb: String = "",
    val isEnd: Boolean = false,
    val isSeason: Boolean = false,
    val isSerial: Boolean = false,
    val vip: Boolean = false,
    val hot: Boolean = false,
    val favoriteId: Int = 0,
    val like: Int = 0,
    val hits: Int = 0,
    val hitsDay: Int = 0,
    val hitsWeek: Int = 0,
    val hitsMonth: Int = 0,
    val vodPubdate: String = "",
    val videos: List<ProtoVideo> = emptyList(),
    val downloads: List<ProtoVideo> = emptyList(),
    val updateTime: Long = 0L,
)
