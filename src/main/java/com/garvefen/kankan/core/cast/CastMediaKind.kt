/*
 * Classifies a stream as HLS, MP4, FLV or other from a format name or its URL suffix, and maps
 * each kind to the MIME type and DLNA protocolInfo string used when pushing it. Both properties
 * are fixed per constant, so only fromFormat involves any logic.
 */
package com.garvefen.kankan.core.cast

import java.util.Locale

/**
 * 媒体容器类型，决定 DLNA 推流时的 MIME 与 protocolInfo。
 */
enum class CastMediaKind {
    HLS,      // .m3u8 / .m3u
    MP4,      // .mp4
    FLV,      // .flv
    OTHER;

    val mimeType: String
        get() = when (this) {
            HLS -> "application/vnd.apple.mpegurl"
            MP4 -> "video/mp4"
            FLV -> "video/x-flv"
            // OTHER reuses the MP4 MIME type, though its protocolInfo uses a video wildcard.
            OTHER -> "video/mp4"
        }

    val protocolInfo: String
        get() = when (this) {
            HLS -> "http-get:*:application/vnd.apple.mpegurl:*"
            MP4 -> "http-get:*:video/mp4:*"
            FLV -> "http-get:*:video/x-flv:*"
            OTHER -> "http-get:*:video/*:*"
        }

    companion object {
        /** 依据格式名或去掉查询串与片段后的 URL 后缀判别类型 */
        fun fromFormat(url: String, format: String = ""): CastMediaKind {
            val f = format.lowercase(Locale.US)
            val u = url.substringBefore('?').substringBefore('#').lowercase(Locale.US)
            // Checks run in order, so format "hls" with URL "a.mp4" gives HLS. URL "X.M3U8?t=1#a"
            // trims to "x.m3u8" and also gives HLS.
            return when {
                f.contains("hls") || f == "m3u8" || u.endsWith(".m3u8") || u.endsWith(".m3u") -> HLS
                f.contains("mp4") || u.endsWith(".mp4") -> MP4
                f.contains("flv") || u.endsWith(".flv") -> FLV
                else -> OTHER
            }
        }
    }
}
