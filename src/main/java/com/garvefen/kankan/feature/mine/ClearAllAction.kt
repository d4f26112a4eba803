/*
 * Zero-argument callback that forwards each call to the view model's clearAll.
 */
package com.garvefen.kankan.feature.mine

private class ClearAllAction(
    private val viewModel: HistoryViewModel
) : () -> Unit {
    override fun invoke() = viewModel.clearAll()
}
