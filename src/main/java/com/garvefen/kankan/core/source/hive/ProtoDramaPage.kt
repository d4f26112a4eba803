package com.garvefen.kankan.core.source.hive

/**
 * An omitted list defaults to empty, never null.
 */
data class ProtoDramaPage(
    val list: List<ProtoDrama> = emptyList(),
)
