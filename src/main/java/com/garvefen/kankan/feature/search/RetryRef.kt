/*
 * Builds a no-argument callback that calls retry on the given SearchViewModel.
 */
package com.garvefen.kankan.feature.search

@Suppress("FunctionName")
private fun RetryRef(viewModel: SearchViewModel): () -> Unit = RetryRef@ {
    viewModel.retry()
}
