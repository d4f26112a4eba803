/*
 * Describes one HLS media segment; byte range, key and init segment default to null.
 */
package com.garvefen.kankan.core.download

internal data class HlsSegment(
    val url: String,
    val durationMs: Long,
    val sequence: Long,
    val byteRange: HlsByteRange? = null,
    val key: HlsKey? = null,
    val initSegment: HlsInitSegment? = null,
)
