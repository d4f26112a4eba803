/*
 * A zero-argument function that calls loadMore on the held view model.
 */
package com.garvefen.kankan.feature.home

internal class LoadMoreReference(
    private val receiver: HomeViewModel,
) : Function0<Unit> {
    override fun invoke() {
        receiver.loadMore()
    }
}
