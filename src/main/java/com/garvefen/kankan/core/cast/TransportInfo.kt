/*
 * Holds a transport state and status; the playing and paused flags compare the state ignoring
 * case.
 */
package com.garvefen.kankan.core.cast

data class TransportInfo(
    val state: String = "UNKNOWN",
    val status: String = "",
) {
    val isPlaying: Boolean get() = state.equals("PLAYING", ignoreCase = true)
    val isPaused: Boolean get() = state.equals("PAUSED_PLAYBACK", ignoreCase = true)
}
