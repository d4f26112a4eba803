package com.garvefen.kankan.feature.player

/** A brief on-screen readout that follows a player action (volume / brightness / play-pause / seek / speed boost). */
internal sealed interface GestureHud {
    data class Volume(val value: Float) : GestureHud
    data class Brightness(val value: Float) : GestureHud
    data class PlayPause(val playing: Boolean) : GestureHud
    data class Seek(val targetMs: Long, val deltaMs: Long) : GestureHud
    /**
     * Carries no value; every use shares one instance.
     */
    data object SpeedBoost : GestureHud
}
