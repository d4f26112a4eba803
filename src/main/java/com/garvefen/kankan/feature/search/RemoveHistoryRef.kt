/*
 * Builds a callback that forwards each word to the view model's removeHistory.
 */
package com.garvefen.kankan.feature.search

@Suppress("FunctionName")
private fun RemoveHistoryRef(viewModel: SearchViewModel): (String) -> Unit = RemoveHistoryRef@ { word ->
    viewModel.removeHistory(word)
}
