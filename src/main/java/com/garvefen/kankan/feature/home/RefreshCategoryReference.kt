/*
 * A zero-argument function that calls refreshCategory on the held view model.
 */
package com.garvefen.kankan.feature.home

internal class RefreshCategoryReference(
    private val receiver: HomeViewModel,
) : Function0<Unit> {
    override fun invoke() {
        receiver.refreshCategory()
    }
}
