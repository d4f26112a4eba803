/*
 * Describes the media to cast: its URL, request headers, media kind, title and a local-file flag.
 * The controller relays any media that has headers or is marked local.
 */
package com.garvefen.kankan.core.cast

import java.io.File

data class CastMedia(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val kind: CastMediaKind = CastMediaKind.OTHER,
    val title: String = "",
    val isLocalFile: Boolean = false,
) {
    companion object {
        /**
         * The kind is derived from both the URL and the format, and any file: scheme is marked
         * local regardless of case, so "FILE:/a.mp4" counts.
         */
        fun fromPlayback(
            url: String,
            headers: Map<String, String> = emptyMap(),
            format: String = "",
            title: String = "",
        ): CastMedia = CastMedia(
            url = url,
            headers = headers,
            kind = CastMediaKind.fromFormat(url, format),
            title = title,
            isLocalFile = url.startsWith("file:", ignoreCase = true),
        )

        /**
         * toURI produces a file: URL, the media carries no headers, and the kind defaults to MP4.
         */
        fun fromLocalFile(
            file: File,
            kind: CastMediaKind = CastMediaKind.MP4,
            title: String = "",
        ): CastMedia = CastMedia(
            url = file.toURI().toString(),
            kind = kind,
            title = title,
            isLocalFile = true,
        )
    }
}
