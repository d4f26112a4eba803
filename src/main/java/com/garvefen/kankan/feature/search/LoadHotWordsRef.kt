/*
 * Builds a no-argument callback that calls loadHotWords on the given SearchViewModel.
 */
package com.garvefen.kankan.feature.search

@Suppress("FunctionName")
private fun LoadHotWordsRef(viewModel: SearchViewModel): () -> Unit = LoadHotWordsRef@ {
    viewModel.loadHotWords()
}
