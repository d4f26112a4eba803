/*
 * Builds a no-argument callback that calls loadMore on the given SearchViewModel.
 */
package com.garvefen.kankan.feature.search

@Suppress("FunctionName")
private fun LoadMoreRef(viewModel: SearchViewModel): () -> Unit = LoadMoreRef@ {
    viewModel.loadMore()
}
