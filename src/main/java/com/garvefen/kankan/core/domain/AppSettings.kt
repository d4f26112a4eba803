/*
 * Holds user-adjustable playback, caching, display and download preferences, each with a default;
 * download concurrency defaults to DEFAULT_DOWNLOAD_CONCURRENT.
 */
package com.garvefen.kankan.core.domain

/**
 * User-tunable application settings.
 */
data class AppSettings(
    val playSpeed: Float = 1.0f,
    val autoPlayNext: Boolean = true,
    val rememberSpeedPerVideo: Boolean = false,
    val autoSwitchSource: Boolean = true,
    val diskCacheLimitMb: Int = 0,
    val preloadSeconds: Int = 120,
    val showBattery: Boolean = false,
    val showClock: Boolean = false,
    val wifiOnlyPlay: Boolean = false,
    val wifiOnlyDownload: Boolean = false,
    val themeMode: ThemeMode = ThemeMode.LIGHT,
    val showDoubanScore: Boolean = true,
    val castRelayDefault: Boolean = false,
    val backgroundPlay: Boolean = false,
    val downloadConcurrent: Int = DEFAULT_DOWNLOAD_CONCURRENT,
) {
    /**
     * Choices for diskCacheLimitMb, whose default 0 is the first entry; being a getter, it builds
     * a new list on every read.
     */
    val diskCacheOptions: List<Int> get() = listOf(0, 512, 1024, 2048, 4096)
    /**
     * Choices for preloadSeconds, whose default 120 is the last entry.
     */
    val preloadOptions: List<Int> get() = listOf(5, 10, 20, 30, 60, 120)
}
