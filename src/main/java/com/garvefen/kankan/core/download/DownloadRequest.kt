/*
 * Describes what to download for one episode, and builds a new queued DownloadTask from it under
 * an id the caller supplies.
 */
package com.garvefen.kankan.core.download

// ── Domain: public intent ──────────────────────────────────────────────────────────────────────────

data class DownloadRequest(
    val vodId: String,
    val videoTitle: String = "",
    val poster: String = "",
    val sourceKey: String = "",
    val sourceName: String = "",
    val episodeIndex: Int = 1,
    val episodeName: String = "",
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val format: String = "unknown",
    val kind: DownloadKind = DownloadKind.PROGRESSIVE,
) {
    /**
     * Ignores URL and format, so two requests for the same episode share a key; for example vodId
     * "v1", source "src" and episode 2 give "v1|src|2".
     */
    val dedupeKey: String get() = "$vodId|$sourceKey|$episodeIndex"
    /**
     * Status always starts as QUEUED, and createdAt and updatedAt both get the same now.
     */
    fun toTask(id: String, now: Long = System.currentTimeMillis()) = DownloadTask(
        id = id, vodId = vodId, videoTitle = videoTitle, poster = poster,
        sourceKey = sourceKey, sourceName = sourceName,
        episodeIndex = episodeIndex, episodeName = episodeName,
        url = url, headers = headers, format = format, kind = kind,
        status = DownloadStatus.QUEUED,
        createdAt = now, updatedAt = now,
    )
}
