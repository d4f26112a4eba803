/*
 * Builds a callback that forwards each query string to the view model's onQueryChange.
 */
package com.garvefen.kankan.feature.search

@Suppress("FunctionName")
private fun QueryChangeRef(viewModel: SearchViewModel): (String) -> Unit = QueryChangeRef@ { query ->
    viewModel.onQueryChange(query)
}
