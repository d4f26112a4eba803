package com.garvefen.kankan.core.download

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Redirects are followed, including between http and https, and failed connections are retried.
 */
fun createDownloadHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(30, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
    .followRedirects(true)
    .followSslRedirects(true)
    .build()

/**
 * Builds the `live.m3u8` snapshot for an in-progress HLS download.
 * The playlist is of type `EVENT` and starts at `MEDIA-SEQUENCE:0`; `#EXT-X-ENDLIST` is appended
 * only when [ended] is true.
 *
 * `#EXT-X-TARGETDURATION` is the rounded-up duration of the longest entry, with
 * [declaredTargetDurationSec] as a floor and never less than 1.
 *
 * With an [initUri] the playlist declares `VERSION:6` and an `EXT-X-MAP` for the init segment;
 * otherwise it declares `VERSION:3`.
 */
fun buildHlsLivePlaylist(
    entries: List<HlsLiveEntry>,
    initUri: String? = null,
    ended: Boolean = false,
    declaredTargetDurationSec: Int = 0,
): String {
    // Rounds the longest entry up to whole seconds: 6001 ms gives (6001 + 999) / 1000 = 7. An
    // empty list gives 0, so the floor of 1 below applies.
    val recordedTarget = ((entries.maxOfOrNull { it.durationMs } ?: 0L) + 999) / 1000
    val targetDurationSec = maxOf(1, declaredTargetDurationSec, recordedTarget.toInt())
    val version = if (initUri != null) 6 else 3
    val sb = StringBuilder(entries.size * 24 + 96)
    sb.append("#EXTM3U\n#EXT-X-VERSION:").append(version)
        .append("\n#EXT-X-TARGETDURATION:").append(targetDurationSec)
        .append("\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:EVENT\n")
    if (initUri != null) sb.append("#EXT-X-MAP:URI=\"").append(initUri).append("\"\n")
    for (e in entries) {
        // Locale.US keeps '.' as the decimal separator whatever the device locale. Negative
        // durations are written as 0, and 4500 ms becomes "4.500".
        sb.append("#EXTINF:").append(String.format(Locale.US, "%.3f", e.durationMs.coerceAtLeast(0) / 1000.0)).append(",\n")
        sb.append(e.name).append('\n')
    }
    if (ended) sb.append(ENDLIST_TAG).append('\n')
    return sb.toString()
}

internal const val HLS_LIVE_PLAYLIST = "live.m3u8"

/** Writes via a temp file and rename so readers never see a half-written document. */
@Throws(IOException::class)
private fun writeTextAtomically(target: File, text: String) {
    // The temp file sits in the target's directory, so the rename stays on the same filesystem.
    val tmp = File(target.parentFile, target.name + ".tmp")
    tmp.writeText(text)
    // The fallback write is not atomic, so a reader can see a partial document on this path.
    if (!tmp.renameTo(target)) {
        // renameTo failed — fall back to a direct write rather than losing the doc.
        target.writeText(text)
        tmp.delete()
    }
}

fun chooseLocalKind(
    status: DownloadStatus?,
    hasBytes: Boolean,
    isHls: Boolean,
): LocalPlaybackKind? {
    // Without bytes on disk there is nothing to play, whatever the status.
    if (!hasBytes || status == null) return null
    return when (status) {
        DownloadStatus.COMPLETED -> LocalPlaybackKind.COMPLETED
        DownloadStatus.RUNNING, DownloadStatus.QUEUED -> LocalPlaybackKind.STREAMING
        DownloadStatus.PAUSED, DownloadStatus.FAILED -> LocalPlaybackKind.PARTIAL
        // A canceled HLS task has no local kind, while a canceled progressive file still plays as
        // partial.
        DownloadStatus.CANCELED -> if (isHls) null else LocalPlaybackKind.PARTIAL
    }
}

fun nextTasksToStart(
    queued: List<DownloadTask>,
    running: Int,
    limit: Int,
): List<DownloadTask> {
    // Negative inputs count as 0: limit 3 with 1 running starts at most 2 tasks.
    val available = limit.coerceAtLeast(0) - running.coerceAtLeast(0)
    if (available <= 0) return emptyList()
    // Keeps queue order and skips entries whose status is no longer QUEUED.
    return queued.asSequence().filter { it.status == DownloadStatus.QUEUED }.take(available).toList()
}

/**
 * True/false for whether a local MP4 has `moov` before `mdat` (fast-start). Bounded to the first
 * [scanBytes] bytes (1 MiB by default); null when the file is not enough to decide or is not ISO/MP4.
 */
fun isFastStartMp4(file: File, scanBytes: Int = MP4_SCAN_BYTES): Boolean? {
    if (!file.isFile) return null
    val total = file.length()
    if (total < 8L) return null
    val toRead = minOf(total, scanBytes.toLong()).toInt()
    // A scanBytes below 8 cannot hold one box header.
    if (toRead < 8) return null
    val data = ByteArray(toRead)
    val read = runCatching {
        RandomAccessFile(file, "r").use { raf ->
            var n = 0
            while (n < toRead) {
                val r = raf.read(data, n, toRead - n)
                if (r <= 0) break
                n += r
            }
            n
        }
    }.getOrElse { return null }
    if (read < 8) return null

    var pos = 0L
    var top = true
    while (pos + 8 <= read) {
        val headerOff = pos.toInt()
        var size = readUInt32(data, headerOff)
        val type = String(data, headerOff + 4, 4, Charsets.ISO_8859_1)
        // Only the first box must be a known top-level type, so a non-MP4 file is rejected early.
        if (top && type !in MP4_TOP_LEVEL_BOXES) return null
        var header = 8L
        // Size 1 means a 64-bit size follows the type, and size 0 means the box runs to the end of
        // the file.
        if (size == 1L) {
            if (pos + 16 > read) return null
            size = readUInt64(data, headerOff + 8)
            header = 16L
        } else if (size == 0L) {
            size = total - pos
        }
        when (type) {
            "moov" -> return true
            "mdat" -> return false
        }
        // A size below its own header would stop pos from moving forward past the box.
        if (size < header) return null
        pos += size
        top = false
    }
    return null
}

// ── internals ───────────────────────────────────────────────────────────
private fun readUInt32(data: ByteArray, offset: Int): Long =
    ((data[offset].toLong() and 0xFF) shl 24) or
        ((data[offset + 1].toLong() and 0xFF) shl 16) or
        ((data[offset + 2].toLong() and 0xFF) shl 8) or
        (data[offset + 3].toLong() and 0xFF)

private fun readUInt64(data: ByteArray, offset: Int): Long =
    (readUInt32(data, offset) shl 32) or readUInt32(data, offset + 4)

private const val MP4_SCAN_BYTES = 1024 * 1024

private val MP4_TOP_LEVEL_BOXES = setOf(
    "ftyp", "styp", "moov", "mdat", "free", "skip", "wide", "pnot", "uuid", "meta",
    "mfra", "sidx", "moof", "prft", "emsg", "ssix",
)

private const val HLS_INDEX_PLAYLIST = "index.m3u8"
private const val HLS_SEGMENT_PREFIX = "seg"
private const val ENDLIST_TAG = "#EXT-X-ENDLIST"

internal const val HLS_SNAPSHOT_PLAYLIST = "snapshot.m3u8"
private const val PROGRESSIVE_PREFIX = "video"
private const val PART_SUFFIX = ".part"
