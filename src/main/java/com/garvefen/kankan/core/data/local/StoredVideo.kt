/*
 * Holds one stored video record as a kotlinx-serializable value, with only id and title required.
 */
package com.garvefen.kankan.core.data.local

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent when decoding, and a null score stays distinct from zero.
 */
@Serializable
data class StoredVideo(
    val id: String,
    val title: String,
    val poster: String = "",
    val score: Double? = null,
    val remark: String = "",
    val year: String = "",
    val areas: String = "",
    val typeName: String = "",
    val actors: String = "",
    val blurb: String = "",
    val category: String = "",
    val doubanId: String = "",
)
