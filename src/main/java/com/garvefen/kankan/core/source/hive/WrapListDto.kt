package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.Serializable

/** Hive 响应内层 data：{ list: [...], total: N }。 */
@Serializable
data class WrapListDto(
    val list: List<DramaDto> = emptyList(),
    val total: Int = 0,
)
