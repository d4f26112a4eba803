/*
 * A zero-argument function that calls refreshHome on the held view model.
 */
package com.garvefen.kankan.feature.home

internal class RefreshHomeReference(
    private val receiver: HomeViewModel,
) : Function0<Unit> {
    override fun invoke() {
        receiver.refreshHome()
    }
}
