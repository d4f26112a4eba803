/*
 * A two-argument function that passes both strings, in the same order, to selectFilter on the view
 * model.
 */
package com.garvefen.kankan.feature.home

internal class SelectFilterReference(
    private val receiver: HomeViewModel,
) : Function2<String, String, Unit> {
    override fun invoke(p0: String, p1: String) {
        receiver.selectFilter(p0, p1)
    }
}
