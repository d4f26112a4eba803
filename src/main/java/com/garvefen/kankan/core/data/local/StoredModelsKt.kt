/*
 * Copies Video and WatchRecord field by field to and from their Stored forms, so persistence works
 * with the Stored types and the rest of the app with domain types. Record conversions nest the
 * matching video conversion, and a field added to either side must be added in both directions
 * here.
 */
@file:JvmName("StoredModelsKt")

package com.garvefen.kankan.core.data.local

import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.WatchRecord

fun Video.toStored() = StoredVideo(
    id = id,
    title = title,
    poster = poster,
    score = score,
    remark = remark,
    year = year,
    areas = areas,
    typeName = typeName,
    actors = actors,
    blurb = blurb,
    category = category,
    doubanId = doubanId,
)

fun StoredVideo.toDomain() = Video(
    id = id,
    title = title,
    poster = poster,
    score = score,
    remark = remark,
    year = year,
    areas = areas,
    typeName = typeName,
    actors = actors,
    blurb = blurb,
    category = category,
    doubanId = doubanId,
)

/**
 * The nested video goes through Video.toStored, so a record stores the same video fields as a
 * standalone stored video.
 */
fun WatchRecord.toStored() = StoredRecord(
    video = video.toStored(),
    sourceKey = sourceKey,
    sourceName = sourceName,
    episodeIndex = episodeIndex,
    episodeName = episodeName,
    positionMs = positionMs,
    durationMs = durationMs,
    updatedAt = updatedAt,
    episodeUrl = episodeUrl,
    season = season,
)

fun StoredRecord.toDomain() = WatchRecord(
    video = video.toDomain(),
    sourceKey = sourceKey,
    sourceName = sourceName,
    episodeIndex = episodeIndex,
    episodeName = episodeName,
    positionMs = positionMs,
    durationMs = durationMs,
    updatedAt = updatedAt,
    episodeUrl = episodeUrl,
    season = season,
)
