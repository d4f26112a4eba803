/*
 * Names an HLS initialization segment by URL, with an optional byte range.
 */
package com.garvefen.kankan.core.download

internal data class HlsInitSegment(
  val url: String,
  val byteRange: HlsByteRange? = null,
)
