package com.garvefen.kankan.core.domain

/**
 * One choice of a [FilterGroup]: [text] is shown, [value] is sent with the category request.
 */
data class FilterOption(
    val text: String,
    val value: String,
)
