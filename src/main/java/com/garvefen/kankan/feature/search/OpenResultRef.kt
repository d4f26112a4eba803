/*
 * Builds a callback that passes each Video it receives to the view model's openResult.
 */
package com.garvefen.kankan.feature.search

import com.garvefen.kankan.core.domain.Video

@Suppress("FunctionName")
private fun OpenResultRef(viewModel: SearchViewModel): (Video) -> Unit = OpenResultRef@ { video ->
    viewModel.openResult(video)
}
