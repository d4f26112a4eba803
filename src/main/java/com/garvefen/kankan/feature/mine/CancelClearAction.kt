/*
 * Zero-argument callback that forwards each call to the view model's cancelClear.
 */
package com.garvefen.kankan.feature.mine

private class CancelClearAction(
    private val viewModel: HistoryViewModel
) : () -> Unit {
    override fun invoke() = viewModel.cancelClear()
}
