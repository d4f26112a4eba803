/*
 * Turns the player's reported position, which may update only now and then, into a smooth
 * per-frame danmaku time. Call reset on a new position, then advance once per frame; the fields
 * carry state between calls. While paused, advance mirrors the position. On the first playing
 * frame it snaps to the position, and after that it adds frame time scaled by a smoothed rate
 * estimate. It snaps back to the position when the drift passes 400 ms.
 */
package com.garvefen.kankan.feature.player

import kotlin.math.abs

/**
 * A self-correcting danmaku clock: advance the timeline by the *real* frame delta, scaled by a
 * playback-rate estimate, and snap to `positionMs` only when it drifts too far.
 */
internal class DanmakuClock {
    private var internalMs = 0.0
    private var lastFrameNanos = 0L
    private var lastPositionMs = Long.MIN_VALUE
    private var positionChangedAtNanos = 0L
    private var rate = 1.0
    private var started = false

    /** Reset to a freshly-observed position. */
    fun reset(positionMs: Long) {
        internalMs = positionMs.coerceAtLeast(0L).toDouble()
        lastFrameNanos = 0L
        lastPositionMs = positionMs
        positionChangedAtNanos = 0L
        rate = 1.0
        started = false
    }

    /** Advance one frame and return the next internal position in ms. */
    fun advance(frameNanos: Long, positionMs: Long, isPlaying: Boolean): Long {
        if (!isPlaying) {
            internalMs = positionMs.coerceAtLeast(0L).toDouble()
            lastFrameNanos = frameNanos
            lastPositionMs = positionMs
            positionChangedAtNanos = frameNanos
            rate = 0.0
            started = true
            return internalMs.toLong()
        }
        val prev = lastFrameNanos
        if (!started || prev == 0L) {
            internalMs = positionMs.coerceAtLeast(0L).toDouble()
            lastFrameNanos = frameNanos
            lastPositionMs = positionMs
            positionChangedAtNanos = frameNanos
            rate = 1.0
            started = true
            return internalMs.toLong()
        }
        // A near-zero rate left by a paused frame is restored to 1.0, so the timeline does not
        // stall after resuming.
        if (rate <= 0.01) rate = 1.0
        // Clamping to 0..100 ms stops a long frame stall or a backward frame time from jumping the
        // timeline.
        val dFrameMs = ((frameNanos - prev) / 1_000_000.0).coerceIn(0.0, 100.0)
        lastFrameNanos = frameNanos

        if (positionMs != lastPositionMs) {
            val dView = (frameNanos - positionChangedAtNanos) / 1_000_000.0
            if (dView in 1.0..2000.0) {
                // For example, a 500 ms position step over 500 ms gives an instant rate of 1.0.
                // With an old rate of 2.0, the new rate is 0.55×2.0+0.45×1.0 = 1.55.
                val instant = ((positionMs - lastPositionMs) / dView).coerceIn(0.0, MAX_RATE)
                rate = RATE_SMOOTHING * rate + (1.0 - RATE_SMOOTHING) * instant
            }
            lastPositionMs = positionMs
            positionChangedAtNanos = frameNanos
        }

        internalMs += dFrameMs * rate
        if (abs(internalMs - positionMs) > MAX_DRIFT_MS) {
            internalMs = positionMs.toDouble()
        }
        return internalMs.toLong()
    }

    private companion object {
        const val RATE_SMOOTHING = 0.55
        const val MAX_RATE = 3.0
        const val MAX_DRIFT_MS = 400.0
    }
}
