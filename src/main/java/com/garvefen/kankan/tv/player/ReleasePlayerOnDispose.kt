/*
 * On dispose, tears down playback by detaching the engine from the view model, clearing the
 * registered player, stopping the playback service and then releasing the engine.
 */
package com.garvefen.kankan.tv.player

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.garvefen.kankan.core.player.PlaybackEngine
import com.garvefen.kankan.core.player.PlayerSessionRegistry
import com.garvefen.kankan.feature.player.PlayerViewModel
import com.garvefen.kankan.feature.player.stopPlaybackService

internal class ReleasePlayerOnDispose(
    private val vm: PlayerViewModel,
    private val context: Context,
    private val engine: PlaybackEngine
) : DisposableEffectResult {
    override fun dispose() {
        vm.detachEngine()
        PlayerSessionRegistry.setPlayer(null)
        stopPlaybackService(context)
        // Release runs last, after the view model and the registry have let go of the engine.
        engine.release()
    }
}
