/*
 * Holds one serializable section with its list of dramas; every property has a default, so
 * decoding accepts missing fields.
 */
package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.Serializable

@Serializable
data class SectionDto(
    val sectionName: String = "",
    val cardStyle: Int = 0,
    val maxRow: Int = 0,
    val from: String = "",
    val showArrow: Int = 0,
    val moreText: String = "",
    val vodList: List<DramaDto> = emptyList(),
)
