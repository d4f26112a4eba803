/*
 * Draws one suggestion row for a list index by taking the word stored there and rendering
 * SuggestionRow with it.
 */
package com.garvefen.kankan.feature.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("UnusedReceiverParameter")
private class SuggestBodyItemsItem(
    private val items: List<String>,
    private val onSubmit: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val word = items[index]
            SuggestionRow(
                word = word,
                onClick = { onSubmit(word) },
            )
    }
}
