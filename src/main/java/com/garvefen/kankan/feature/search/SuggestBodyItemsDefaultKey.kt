/*
 * Serves as a default key function that returns null for any suggestion word.
 */
package com.garvefen.kankan.feature.search

private object SuggestBodyItemsDefaultKey : (String) -> Any? {
    override fun invoke(item: String): Any? = null
}
