/*
 * Key handler for the blocked-word input: releasing the D-pad center or Enter key asks the
 * software keyboard to show, and every other event, including key-down, is left unconsumed.
 */
package com.garvefen.kankan.tv.player

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

private class BlockedWordKeyHandler(
    private val keyboard: SoftwareKeyboardController?
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return if (event.type == KeyEventType.KeyUp &&
            (event.key == Key.DirectionCenter || event.key == Key.Enter)
        ) {
            keyboard?.show()
            // Returns true even when keyboard is null, so the key is consumed without showing
            // anything.
            true
        } else {
            false
        }
    }
}
