/*
 * A one-argument function that passes the tab index to selectTab on the held view model.
 */
package com.garvefen.kankan.feature.home

internal class SelectTabReference(
    private val receiver: HomeViewModel,
) : Function1<Int, Unit> {
    override fun invoke(p0: Int) {
        receiver.selectTab(p0)
    }
}
