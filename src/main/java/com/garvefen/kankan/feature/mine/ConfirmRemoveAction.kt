/*
 * Wraps the view model's confirmRemove call as a no-argument function value.
 */
package com.garvefen.kankan.feature.mine

private class ConfirmRemoveAction(private val vm: FavoritesViewModel) : () -> Unit {
    override fun invoke() = vm.confirmRemove()
}
