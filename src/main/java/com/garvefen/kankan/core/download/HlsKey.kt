/*
 * Describes an HLS key: method, key URI and an optional hex IV.
 */
package com.garvefen.kankan.core.download

internal data class HlsKey(
  val method: HlsKeyMethod,
  val uri: String = "",
  val ivHex: String? = null,
)
