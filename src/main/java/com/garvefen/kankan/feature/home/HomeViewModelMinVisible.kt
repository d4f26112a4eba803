package com.garvefen.kankan.feature.home

import kotlinx.coroutines.delay

/**
 * The pull-refresh flags stay set for at least 500 ms, even when a load finishes sooner.
 */
private const val MIN_VISIBLE_MS = 500L

// Keeps the refresh indicator visible for a minimum time.
internal suspend fun awaitMinVisible() {
    delay(MIN_VISIBLE_MS)
}
