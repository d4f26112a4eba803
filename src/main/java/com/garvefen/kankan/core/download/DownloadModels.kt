/*
 * Turns resolved playback info into a download request and classifies it as HLS or progressive.
 * downloadRequestOf trims the URL and rejects blank ones. It fills a blank format through
 * guessFormat, then hands both URL and format to resolveDownloadKind, so the kind can come from
 * either the format or the URL path.
 */
package com.garvefen.kankan.core.download

import com.garvefen.kankan.core.domain.Episode
import com.garvefen.kankan.core.domain.PlaybackInfo
import com.garvefen.kankan.core.domain.Video

/** Resolve download kind from request URL + optional wire format. */
fun resolveDownloadKind(url: String, format: String = ""): DownloadKind {
    val fmt = format.lowercase()
    // Query and fragment are cut first, so "a/b.m3u8?t=1" counts as HLS but "a/b.mp4?x=.m3u8" does
    // not.
    val u = url.substringBefore('?').substringBefore('#').lowercase()
    val hls = fmt.contains("hls") || fmt == "m3u8" || u.endsWith(".m3u8") || u.endsWith(".m3u")
    return if (hls) DownloadKind.HLS else DownloadKind.PROGRESSIVE
}

/** Build a download request from resolved playback info. Returns null if the info has no URL. */
fun downloadRequestOf(
    video: Video,
    sourceKey: String,
    sourceName: String,
    episode: Episode,
    info: PlaybackInfo,
): DownloadRequest? {
    val url = info.url.trim()
    if (url.isBlank()) return null
    // Only a blank format is guessed, so a declared "mp4" stays even when the URL ends in .m3u8;
    // the kind is still HLS from the URL check.
    val fmt = info.format.ifBlank { guessFormat(url) }
    return DownloadRequest(
        vodId = video.id,
        videoTitle = video.title,
        poster = video.poster,
        sourceKey = sourceKey,
        sourceName = sourceName,
        episodeIndex = episode.index,
        episodeName = episode.name,
        url = url,
        headers = info.headers,
        format = fmt,
        kind = resolveDownloadKind(url, fmt),
    )
}

internal fun guessFormat(url: String): String {
    val u = url.substringBefore('?').substringBefore('#').lowercase()
    return when {
        // The HLS check comes before the extension checks and matches anywhere in the path, so
        // "/x.m3u8/seg" gives "hls".
        u.contains(".m3u8") || u.contains(".m3u") -> "hls"
        u.endsWith(".mp4") -> "mp4"
        u.endsWith(".flv") -> "flv"
        u.endsWith(".mkv") -> "mkv"
        else -> "unknown"
    }
}
