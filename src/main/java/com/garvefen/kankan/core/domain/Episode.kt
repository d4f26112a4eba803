/*
 * One episode by index and name; URL, dramaId and season default to empty or zero.
 */
package com.garvefen.kankan.core.domain

data class Episode(
    val index: Int,
    val name: String,
    val url: String = "",
    val dramaId: Int = 0,
    val season: Int = 0,
)
