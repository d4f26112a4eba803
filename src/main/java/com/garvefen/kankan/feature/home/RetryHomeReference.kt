/*
 * A zero-argument function that calls retryHome on the held view model.
 */
package com.garvefen.kankan.feature.home

internal class RetryHomeReference(
    private val receiver: HomeViewModel,
) : Function0<Unit> {
    override fun invoke() {
        receiver.retryHome()
    }
}
