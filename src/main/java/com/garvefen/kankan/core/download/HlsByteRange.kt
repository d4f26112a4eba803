/*
 * Holds an HLS byte range: a length and an optional start offset.
 */
package com.garvefen.kankan.core.download

internal data class HlsByteRange(
  val length: Long,
  val offset: Long? = null,
)
