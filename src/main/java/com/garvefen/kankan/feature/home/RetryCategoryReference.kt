/*
 * A zero-argument function that calls retryCategory on the held view model.
 */
package com.garvefen.kankan.feature.home

internal class RetryCategoryReference(
    private val receiver: HomeViewModel,
) : Function0<Unit> {
    override fun invoke() {
        receiver.retryCategory()
    }
}
