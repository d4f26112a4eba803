/*
 * Converts watch records to and from the cloud history format, and the object holds no state.
 * toSyncFields flattens a WatchRecord into HiveHistorySyncFields, with the position in whole
 * seconds and a time string formatted by the caller. parseCloudRecord goes the other way. It reads
 * loosely typed JSON through the number and text helpers, which never throw and also accept
 * numbers sent as strings, and it falls back to the caller's now for the time. A round trip is not
 * exact: parsed records always get an empty sourceKey and a regenerated episode name.
 */
package com.garvefen.kankan.core.data.account

import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.WatchRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * 云端历史记录 ↔ [WatchRecord] 转换。
 */
object HiveHistoryCodec {
    /**
     * Used as sourceName when a parsed videoId has no source part.
     */
    private const val CLOUD_SOURCE_NAME = "云端"

    /** 云端 updateTime 字段的时间格式。 */
    const val UPDATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss"

    /**
     * [WatchRecord] → [HiveHistorySyncFields]。
     *
     * - videoId 编码为 `站源名|详情地址`；站源名为空时依次退回 sourceKey、作品 id；无详情地址时 videoId 为作品 id。
     * - updateTime 按 [formatter] 格式化。
     */
    fun toSyncFields(record: WatchRecord, formatter: SimpleDateFormat): HiveHistorySyncFields {
        // For example, sourceName "" plus sourceKey "abc" plus episodeUrl "u" gives videoId
        // "abc|u".
        val sourceKey = record.sourceName.ifBlank { record.sourceKey }
        val id = sourceKey.ifBlank { record.video.id }
        val detailUrl = record.episodeUrl
        // Without a detail URL the bare video id is sent, so parsing finds no '|' and the source
        // name becomes CLOUD_SOURCE_NAME.
        val videoId = if (detailUrl.isNotBlank()) "$id|$detailUrl" else record.video.id
        // Seconds are truncated (90500 ms gives 90), and a non-numeric video id is sent as
        // videoDramaId 0.
        return HiveHistorySyncFields(
            currTimeSec = (record.positionMs / 1000L).toInt().coerceAtLeast(0),
            updateTime = formatter.format(Date(record.updatedAt)),
            videoId = videoId,
            videoDramaId = record.video.id.toIntOrNull() ?: 0,
            videoUrl = detailUrl,
            videoName = record.video.title,
            videoType = 0,
            videoSession = record.season,
            videoPart = record.episodeIndex,
            videoCover = record.video.poster,
        )
    }

    /**
     * 云端历史行 → [WatchRecord]。缺关键字段（videoDramaId 缺失 / videoName 为空）时返回 null。
     *
     * - `videoId` = `站源名|详情地址` → 拆分还原；站源名为空时用 [CLOUD_SOURCE_NAME]。
     * - `videoUrl` → [WatchRecord.episodeUrl]，为空时退回 videoId 中的详情地址。
     * - 位置/时长 currTime/totalTime 为秒，×1000 转毫秒；curTime 为 currTime 的兜底别名。
     * - videoPart → 集号与"第N集"集名；缺省 1，至少为 1。
     * - videoSession → [WatchRecord.season]；缺省 0。
     */
    fun parseCloudRecord(obj: JsonObject, now: Long): WatchRecord? {
        // A fractional id is truncated, so 12.7 becomes "12". A missing id rejects the whole row.
        val cloudDramaId = number(obj, "videoDramaId")?.toInt()?.toString() ?: return null
        val title = text(obj, "videoName").ifBlank { return null }
        // currTime wins when both keys are present.
        val curSec = number(obj, "currTime") ?: number(obj, "curTime") ?: 0.0
        val totalSec = number(obj, "totalTime") ?: 0.0
        // A part of 0 or a negative part becomes 1.
        val videoPart = (number(obj, "videoPart")?.toInt() ?: 1).coerceAtLeast(1)
        val videoSession = number(obj, "videoSession")?.toInt() ?: 0
        val videoId = text(obj, "videoId")
        val sep = videoId.indexOf('|')
        val sourceKey = if (sep >= 0) videoId.substring(0, sep).trim() else ""
        val detailUrl = if (sep >= 0) videoId.substring(sep + 1).trim() else ""
        return WatchRecord(
            video = Video(id = cloudDramaId, title = title, poster = text(obj, "videoCover")),
            sourceKey = "",
            sourceName = sourceKey.ifBlank { CLOUD_SOURCE_NAME },
            episodeIndex = videoPart,
            episodeName = "第${videoPart}集",
            // 秒 → 毫秒。
            positionMs = (curSec * 1000).toLong().coerceAtLeast(0L),
            durationMs = (totalSec * 1000).toLong().coerceAtLeast(0L),
            updatedAt = updatedAtOrNow(obj, now),
            episodeUrl = text(obj, "videoUrl").ifBlank { detailUrl },
            season = videoSession,
        )
    }

    /** JsonObject 提数字字段（字符串内容也尝试解析）；缺失 / 非数字 → null（不抛）。 */
    private fun number(obj: JsonObject, key: String): Double? {
        // Objects, arrays and absent keys all yield null.
        val el = obj[key] as? JsonPrimitive ?: return null
        // 字符串 primitive 不直接按数字读取，而是解析其去空白后的内容。
        val direct = if (el.isString) null else el.doubleOrNull
        return direct ?: el.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }?.toDoubleOrNull()
    }

    /** JsonObject 提字符串字段（含数字转字符串）；缺失 / null → ""（不抛）。 */
    private fun text(obj: JsonObject, key: String): String {
        val el = obj[key] as? JsonPrimitive ?: return ""
        // The literal text "null" counts as missing, the same as JSON null.
        return el.contentOrNull?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: ""
    }

    /**
     * 更新时间：`updateTime` 为秒 / 毫秒时间戳时优先使用；否则按 "yyyy-MM-dd HH:mm:ss" 解析；
     * 缺失或无法解析时退回 [now]。
     */
    private fun updatedAtOrNow(obj: JsonObject, now: Long): Long {
        val raw = text(obj, "updateTime")
        if (raw.isEmpty()) return now
        // Values below 1e11 are taken as seconds, so 1700000000 becomes 1700000000000 ms, while
        // 1.7e12 is kept as milliseconds.
        raw.toDoubleOrNull()?.let { ts ->
            val ms = if (ts < 1e11) (ts * 1000).toLong() else ts.toLong()
            // A zero or negative number falls through to date parsing, which fails and returns
            // now.
            if (ms > 0L) return ms
        }
        return runCatching {
            SimpleDateFormat(UPDATE_TIME_PATTERN, Locale.US).apply {
                // With strict parsing, out-of-range fields such as month 13 fail instead of
                // rolling over. The default time zone applies, so for times to round-trip, the
                // upload formatter must use the same zone.
                isLenient = false
            }.parse(raw)?.time
        }.getOrNull() ?: now
    }
}
