/*
 * Key handler for the player screen that ignores everything but key-down and hands the Android key
 * code, together with the view model, callbacks and shared state, to handleKey.
 */
package com.garvefen.kankan.tv.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import com.garvefen.kankan.core.player.PlayerUiState
import com.garvefen.kankan.feature.player.PlayerViewModel

internal class TvPlayerKeyHandler(
    private val vm: PlayerViewModel,
    private val controlsShown: Boolean,
    private val seekBy: (Long) -> Unit,
    private val closePanel: () -> Unit,
    private val onBack: () -> Unit,
    private val panelState: MutableState<TvPlayerPanel?>,
    private val state: State<PlayerUiState>,
    private val progressFocused: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Returning false leaves key-up and other non-key-down events unconsumed.
        if (event.type != KeyEventType.KeyDown) return false
        return handleKey(vm, controlsShown, seekBy, closePanel, onBack, panelState, state, progressFocused, event.nativeKeyEvent.keyCode)
    }
}
