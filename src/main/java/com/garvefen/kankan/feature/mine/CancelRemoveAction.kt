/*
 * Adapts the view model's cancelRemove call into a no-argument function value.
 */
package com.garvefen.kankan.feature.mine

private class CancelRemoveAction(private val vm: FavoritesViewModel) : () -> Unit {
    override fun invoke() = vm.cancelRemove()
}
