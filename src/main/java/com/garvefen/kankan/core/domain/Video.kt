/*
 * Immutable summary of one video; only id and title are required.
 */
package com.garvefen.kankan.core.domain

/**
 * Text fields default to empty strings, and score defaults to null rather than zero.
 */
data class Video(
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
