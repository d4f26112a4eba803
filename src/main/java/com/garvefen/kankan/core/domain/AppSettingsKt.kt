/*
 * Bounds download concurrency to 1..10, defaulting to 5.
 */
package com.garvefen.kankan.core.domain

const val DEFAULT_DOWNLOAD_CONCURRENT = 5
const val MAX_DOWNLOAD_CONCURRENT = 10
const val MIN_DOWNLOAD_CONCURRENT = 1

/**
 * Clamps any value into range, so 0 becomes 1 and 15 becomes 10.
 */
fun normalizeDownloadConcurrency(value: Int): Int =
    value.coerceIn(MIN_DOWNLOAD_CONCURRENT, MAX_DOWNLOAD_CONCURRENT)
