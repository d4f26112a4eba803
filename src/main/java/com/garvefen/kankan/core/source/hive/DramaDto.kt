/*
 * Holds one drama record decoded by kotlinx.serialization, with its nested cover and its lists of
 * video and download entries.
 */
package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.Serializable

@Serializable
data class DramaDto(
    val id: Int = 0,
    val name: String = "",
    val area: String = "",
    val brief: String = "",
    val intro: String = "",
    val actor: String = "",
    val director: String = "",
    val tag: String = "",
    val clazz: String = "",
    val keyword: String = "",
    val remark: String = "",
    val year: Int = 0,
    val stars: Double = 0.0,
    val starsCount: Int = 0,
    val type: Int = 0,
    val cateType1: Int = 0,
    val cateType2: Int = 0,
    val coverImage: CoverDto? = null,
    val videos: List<VideoDto> = emptyList(),
    val downloads: List<VideoDto> = emptyList(),
    val isEnd: Boolean = false,
    val isHot: Boolean = false,
    val isSeason: Boolean = false,
    val isSerial: Boolean = false,
    val vip: Boolean = false,
    val favoriteId: Int = 0,
    val like: Int = 0,
    val hits: Int = 0,
    val hitsDay: Int = 0,
    val hitsWeek: Int = 0,
    val hitsMonth: Int = 0,
    val createTime: Long = 0,
    val updateTime: Long = 0,
    val vodPubdate: String = "",
)
