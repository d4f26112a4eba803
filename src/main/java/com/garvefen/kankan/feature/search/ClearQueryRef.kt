/*
 * Builds a no-argument callback that calls clearQuery on the given SearchViewModel.
 */
package com.garvefen.kankan.feature.search

@Suppress("FunctionName")
private fun ClearQueryRef(viewModel: SearchViewModel): () -> Unit = ClearQueryRef@ {
    viewModel.clearQuery()
}
