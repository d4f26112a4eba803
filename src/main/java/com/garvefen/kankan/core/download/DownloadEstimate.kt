/*
 * Optional size and length for a download; both values default to null.
 */
package com.garvefen.kankan.core.download

data class DownloadEstimate(val bytes: Long? = null, val durationMs: Long? = null)
