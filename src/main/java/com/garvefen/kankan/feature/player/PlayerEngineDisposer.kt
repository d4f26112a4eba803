package com.garvefen.kankan.feature.player

import androidx.compose.runtime.DisposableEffectResult
import com.garvefen.kankan.core.player.PlaybackEngine
import com.garvefen.kankan.core.player.PlayerSessionRegistry

class PlayerEngineDisposer(
    private val vm: PlayerViewModel,
    private val context: android.content.Context,
    private val engine: PlaybackEngine,
) : DisposableEffectResult {
    /**
     * Runs in order: detach from the view model, clear the session registry, stop the service, and
     * release the engine last.
     */
    override fun dispose() {
        vm.detachEngine()
        PlayerSessionRegistry.setPlayer(null)
        stopPlaybackService(context)
        engine.release()
    }
}
