/*
 * Serializable holder of type attributes, each defaulting to an empty string so that missing keys
 * still decode.
 */
package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.Serializable

@Serializable
data class TypeExtendDto(
    val movieClass: String = "",
    val area: String = "",
    val lang: String = "",
    val year: String = "",
    val star: String = "",
    val version: String = "",
    val state: String = "",
    val extendSort: String = "",
    val director: String = "",
) {
    /**
     * Splits on commas, trims each part and drops blanks, so " a, ,b " gives [a, b] and an empty
     * string gives an empty list.
     */
    fun split(value: String): List<String> =
        value.split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
}
