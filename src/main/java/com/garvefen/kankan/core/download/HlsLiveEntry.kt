/*
 * Pairs a segment name with its duration in milliseconds.
 */
package com.garvefen.kankan.core.download

internal data class HlsLiveEntry(
  val name: String,
  val durationMs: Long,
)
