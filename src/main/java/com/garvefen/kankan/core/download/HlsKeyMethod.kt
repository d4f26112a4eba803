/*
 * Enumerates HLS encryption methods, with OTHER standing for unrecognized ones.
 */
package com.garvefen.kankan.core.download

internal enum class HlsKeyMethod {
  NONE,
  AES_128,
  SAMPLE_AES,
  /** 其他未识别的加密方式。 */
  OTHER,
}
