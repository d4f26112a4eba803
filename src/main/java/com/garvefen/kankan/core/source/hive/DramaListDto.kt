package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.Serializable

/**
 * [DramaDto] 列表的 wire 模型。
 *
 * 字段有默认值,确保 JSON 缺字段时仍能解析。
 */
@Serializable
data class DramaListDto(
    val list: List<DramaDto> = emptyList(),
)
