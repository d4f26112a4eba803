/*
 * Covers the intro and outro lengths stored per video in IntroOutroPrefs and the two pure checks
 * built on them. It also covers SkipArbiter's per-load gate for automatic episode advance.
 * Positions and durations are in milliseconds, while stored lengths are in seconds.
 */
package com.garvefen.kankan.core.player

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IntroOutroSkipTest {
    @Test
    fun storedIntroAndOutroAreSkippedOncePerPlay() {
        val prefs = IntroOutroPrefs(ApplicationProvider.getApplicationContext())
        prefs.setIntro("v1", 90)
        prefs.setOutro("v1", 60)
        val io = prefs.get("v1")
        val durationMs = 1_500_000L
        // Worked case: at 5,000 ms into a 1,500,000 ms episode, with a 90 s intro not yet skipped,
        // the target is 90 × 1000 = 90,000 ms. Passing true for the already-skipped flag gives
        // null instead.
        assertEquals(90_000L, IntroOutroPrefs.introSkipTarget(5_000, durationMs, io.introSeconds, false, io.introActive))
        assertNull(IntroOutroPrefs.introSkipTarget(5_000, durationMs, io.introSeconds, true, io.introActive))
        // A 60 s outro in a 1,500,000 ms episode starts at 1,500,000 − 60,000 = 1,440,000 ms, so
        // that position counts as reached and 1,000 ms earlier does not.
        assertTrue(IntroOutroPrefs.outroReached(1_440_000, durationMs, io.outroSeconds, false, io.outroActive))
        assertFalse(IntroOutroPrefs.outroReached(1_439_000, durationMs, io.outroSeconds, false, io.outroActive))

        prefs.setIntroEnabled("v1", false)
        val off = prefs.get("v1")
        // Disabling the intro keeps its 90 seconds stored, but introActive turns off so no target
        // is returned; the summary still shows the stored value.
        assertNull(IntroOutroPrefs.introSkipTarget(5_000, durationMs, off.introSeconds, false, off.introActive))
        assertEquals("片头已关闭 · 90 秒；片尾 60 秒", off.summary)
    }

    @Test
    fun arbiterAdvancesOnlyTheLoadedEpisodeOncePerLoad() {
        val arbiter = SkipArbiter()
        val key = SkipArbiter.episodeKey("src", 3)
        // Advancing is refused before any onLoaded, while switching, and for another episode's
        // key. markAdvanced closes the gate until the same key is loaded again.
        assertFalse(arbiter.canAutoAdvance(key, switching = false))
        arbiter.onLoaded(key)
        assertFalse(arbiter.canAutoAdvance(key, switching = true))
        assertFalse(arbiter.canAutoAdvance(SkipArbiter.episodeKey("src", 4), switching = false))
        assertTrue(arbiter.canAutoAdvance(key, switching = false))
        arbiter.markAdvanced()
        assertFalse(arbiter.canAutoAdvance(key, switching = false))
        arbiter.onLoaded(key)
        assertTrue(arbiter.canAutoAdvance(key, switching = false))
    }
}
