/*
 * Wraps a LoginViewModel as a zero-argument function that toggles password visibility, carrying
 * reflection metadata naming that method.
 */
package com.garvefen.kankan.feature.account

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [LoginViewModel.togglePasswordVisible]. */
internal class TogglePasswordVisibleReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, LoginViewModel::class.java,
        "togglePasswordVisible", "togglePasswordVisible()V", 0),
    Function0<Unit> {
    /**
     * The receiver must be a LoginViewModel, because it is cast on each call.
     */
    override fun invoke() {
        (receiver as LoginViewModel).togglePasswordVisible()
    }
}
