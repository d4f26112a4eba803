package com.garvefen.kankan.core.download

import java.util.Locale
import kotlin.math.max

/**
 * 拼装“本地可播 VOD m3u8”。
 *
 * segment 文件名必须与片段内容一一对应（即按原 m3u8 顺序排列）。
 *
 * 该函数是纯函数，便于单测。
 *
 * @param playlist 原媒体列表（[segments] 已按序、含时长）
 * @param segmentNames 与 [HlsMediaPlaylist.segments] 同序的本地文件名（如 `"seg00003.ts"`）；
 *        缺失的位置按 `seg%05d.ts` 命名。
 * @param initNames 与 [segments] 同序的 fMP4 init 段（`EXT-X-MAP`）本地文件名。
 *        非空时 m3u8 版本不低于 6，并为切换 init 的分段发出 `#EXT-X-MAP`。
 */
internal fun buildLocalPlaylist(
    playlist: HlsMediaPlaylist,
    segmentNames: List<String>,
    initNames: List<String?>
): String {
    // init 段（EXT-X-MAP）只在 version≥6 才合法；传入 map 时强制 m3u8 版本不低于 6。
    val version = if (initNames.any { it != null }) max(playlist.version, 6) else max(playlist.version, 3)
    // Round the longest segment up to whole seconds, never below the playlist's own value or 1.
    // For example, a longest segment of 6001 ms gives 7.
    val target = max(
        1,
        max(playlist.targetDurationSec, (((playlist.segments.maxOfOrNull { it.durationMs } ?: 0L) + 999) / 1000).toInt())
    )
    val sb = StringBuilder(segmentNames.size * 32 + 64)
    sb.append("#EXTM3U\n")
    sb.append("#EXT-X-VERSION:").append(version).append('\n')
    sb.append("#EXT-X-TARGETDURATION:").append(target).append('\n')
    // Every local list is written as a complete VOD, so numbering starts at 0 and the list is
    // closed with ENDLIST.
    sb.append("#EXT-X-MEDIA-SEQUENCE:0\n")
    sb.append("#EXT-X-PLAYLIST-TYPE:VOD\n")
    // 记录上一片段所属的 init 文件：init 切换时重发 EXT-X-MAP。
    var lastInit: String? = null
    playlist.segments.forEachIndexed { index, seg ->
        // 该片有 init 且与上一片的 init 不同 → 发 EXT-X-MAP（必须早于对应 EXTINF）。
        val init = initNames.getOrNull(index)
        if (init != null && init != lastInit) {
            sb.append("#EXT-X-MAP:URI=\"").append(init).append("\"\n")
            lastInit = init
        }
        // Negative durations are written as 0. Locale.US keeps '.' as the decimal separator
        // whatever the device locale.
        val dur = (seg.durationMs.coerceAtLeast(0)) / 1000.0
        sb.append("#EXTINF:").append(String.format(Locale.US, "%.3f", dur)).append(",\n")
        // A missing name falls back to the index, so index 3 becomes "seg00003.ts".
        sb.append(segmentNames.getOrElse(index) { String.format(Locale.US, "seg%05d.ts", index) }).append('\n')
    }
    sb.append("#EXT-X-ENDLIST\n")
    return sb.toString()
}
