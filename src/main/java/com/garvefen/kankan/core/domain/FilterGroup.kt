/*
 * Pairs a filter group name with its list of options.
 */
package com.garvefen.kankan.core.domain

data class FilterGroup(
    val name: String,
    val options: List<FilterOption>,
)
