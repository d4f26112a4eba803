/*
 * Converts the Hive source's network models, both the DTO types and the Proto types, into domain
 * objects: videos, details, play sources, home sections and filter groups. Each detail mapper
 * builds its Video through the matching toVideo and its play sources through the matching list
 * mapper, so both model families yield the same domain shape. Filter groups carry Chinese group
 * names that filterParamName maps to request parameter names.
 */
package com.garvefen.kankan.core.source.hive

import com.garvefen.kankan.core.domain.Episode
import com.garvefen.kankan.core.domain.FilterGroup
import com.garvefen.kankan.core.domain.FilterOption
import com.garvefen.kankan.core.domain.HomeSection
import com.garvefen.kankan.core.domain.PlaySource
import com.garvefen.kankan.core.domain.SectionStyle
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.VideoDetail

/** 全部选项使用空字符串。 */
const val FILTER_ALL_VALUE = ""

/**
 * Poster falls back to the thumbnail when the cover path is blank or the cover is null.
 * Non-positive stars give a null score, and a non-positive year gives an empty string, so year 0
 * becomes "".
 */
fun DramaDto.toVideo(): Video = Video(
    id = id.toString(),
    title = name,
    poster = coverImage?.path.orEmpty().ifBlank { coverImage?.thumbnailPath.orEmpty() },
    score = stars.takeIf { it > 0 },
    remark = remark,
    year = year.takeIf { it > 0 }?.toString().orEmpty(),
    areas = area,
    typeName = clazz.ifBlank { tag },
    actors = actor,
    blurb = brief.ifBlank { intro },
    category = clazz,
)

/**
 * Same mapping as the DTO version, except stars are widened to Double and typeName takes clazz
 * with no tag fallback.
 */
fun ProtoDrama.toVideo(): Video = Video(
    id = id.toString(),
    title = name,
    poster = coverPath.ifBlank { coverThumb },
    score = stars.toDouble().takeIf { it > 0.0 },
    remark = remark,
    year = year.takeIf { it > 0 }?.toString().orEmpty(),
    areas = area,
    typeName = clazz,
    actors = actor,
    blurb = brief.ifBlank { intro },
    category = clazz,
)

/**
 * Videos are grouped by line name: sourceCn, else source, else "默认线路". Episode index is the
 * positive server episode number, else the 1-based position in its group. distinctBy keeps the
 * first video per index before sorting. For example, episodes null, 3, null give indexes 1, 3, 3,
 * so the last one is dropped.
 */
fun List<VideoDto>.toPlaySourcesFromDto(): List<PlaySource> {
    if (isEmpty()) return emptyList()

    return groupBy { it.sourceCn.ifBlank { it.source.ifBlank { "默认线路" } } }
        .map { (sourceTab, videos) ->
            PlaySource(
                key = videos.first().source.ifBlank { sourceTab },
                name = sourceTab,
                episodes = videos.mapIndexed { index, video ->
                    Episode(
                        index = video.episode?.takeIf { it > 0 } ?: (index + 1),
                        name = video.title.ifBlank { "第${video.episode?.takeIf { it > 0 } ?: (index + 1)}集" },
                        url = video.path,
                        dramaId = video.dramaId,
                        season = video.season,
                    )
                }.distinctBy { it.index }.sortedBy { it.index },
            )
        }
        .filter { it.episodes.isNotEmpty() }
}

/**
 * Same grouping, numbering and de-duplication as toPlaySourcesFromDto, applied to ProtoVideo.
 */
fun List<ProtoVideo>.toPlaySourcesFromProto(): List<PlaySource> {
    if (isEmpty()) return emptyList()

    return groupBy { it.sourceCn.ifBlank { it.source.ifBlank { "默认线路" } } }
        .map { (sourceTab, videos) ->
            PlaySource(
                key = videos.first().source.ifBlank { sourceTab },
                name = sourceTab,
                episodes = videos.mapIndexed { index, video ->
                    Episode(
                        index = video.episode?.takeIf { it > 0 } ?: (index + 1),
                        name = video.title.ifBlank { "第${video.episode?.takeIf { it > 0 } ?: (index + 1)}集" },
                        url = video.path,
                        dramaId = video.dramaId,
                        season = video.season,
                    )
                }.distinctBy { it.index }.sortedBy { it.index },
            )
        }
        .filter { it.episodes.isNotEmpty() }
}

/**
 * Intro and categories prefer intro and clazz, falling back to brief and tag. Actors are split
 * into a list by splitAuthors. related is always empty here. The video counts as a favorite only
 * when favoriteId is positive.
 */
fun DramaDto.toDetail(): VideoDetail = VideoDetail(
    video = toVideo(),
    intro = intro.ifBlank { brief },
    director = director,
    actors = actor.splitAuthors(),
    categories = clazz.ifBlank { tag },
    updateInfo = remark,
    playSources = videos.toPlaySourcesFromDto(),
    related = emptyList(),
    isFavorite = favoriteId > 0,
)

/**
 * Mirrors the DTO detail mapper field for field, using the Proto play-source mapper.
 */
fun ProtoDrama.toDetail(): VideoDetail = VideoDetail(
    video = toVideo(),
    intro = intro.ifBlank { brief },
    director = director,
    actors = actor.splitAuthors(),
    categories = clazz.ifBlank { tag },
    updateInfo = remark,
    playSources = videos.toPlaySourcesFromProto(),
    related = emptyList(),
    isFavorite = favoriteId > 0,
)

/**
 * Any style other than 4 or 5, including unknown values, falls back to GRID.
 */
fun cardStyleToSectionStyle(cardStyle: Int): SectionStyle = when (cardStyle) {
    4, 5 -> SectionStyle.ROW  // horizontal card styles
    else -> SectionStyle.GRID
}

/**
 * id comes from the caller's index, so index 2 gives "sec-2". expandable requires showArrow to be
 * exactly 1. maxRow is clamped so that zero or negative values become 1.
 */
fun SectionDto.toHomeSection(index: Int): HomeSection = HomeSection(
    id = "sec-$index",
    title = sectionName,
    style = cardStyleToSectionStyle(cardStyle),
    items = vodList.map { it.toVideo() },
    expandable = showArrow == 1,
    cardStyle = cardStyle,
    maxRow = maxRow.coerceAtLeast(1),
    moreText = moreText,
)

/**
 * Groups are appended in a fixed order: type, area, year, sort. A blank source string leaves its
 * group out entirely.
 */
fun TypeExtendDto.toFilterGroups(): List<FilterGroup> {
    val groups = mutableListOf<FilterGroup>()
    fun addGroup(name: String, raw: String, allText: String) {
        if (raw.isBlank()) return
        val options = ArrayList<FilterOption>()
        // The "all" option is always first and carries FILTER_ALL_VALUE. For example, area "大陆,
        // 香港," yields 全部地区, 大陆, 香港.
        options.add(FilterOption(allText, FILTER_ALL_VALUE))
        raw.splitValue().forEach { options.add(FilterOption(text = it, value = it)) }
        groups += FilterGroup(name, options)
    }

    addGroup("分类", movieClass, "全部类型")
    addGroup("地区", area, "全部地区")
    addGroup("年份", year, "全部年份")
    addGroup("排序", extendSort, "默认排序")
    return groups
}

/**
 * 把分类组名映射到筛选使用的 AppCMS 参数名。
 *
 * 未知组名返回 null，调用方应跳过。
 */
fun filterParamName(groupName: String): String? = when (groupName) {
    // 英文组名
    "class" -> "vodClass"
    "area" -> "vodArea"
    "year" -> "vodYear"
    "order" -> "vodOrderBy"
    // 中文组名
    "分类" -> "vodClass"
    "地区" -> "vodArea"
    "年份", "年代" -> "vodYear"
    "排序" -> "vodOrderBy"
    "状态" -> "vodState"
    "语言" -> "vodLang"
    "版本" -> "vodVersion"
    "明星", "演员" -> "vodActor"
    "导演" -> "vodDirector"
    else -> null
}

/**
 * Splits only on the ASCII comma, trimming each entry and dropping empties.
 */
private fun String.splitValue(): List<String> =
    split(',').map { it.trim() }.filter { it.isNotEmpty() }

/**
 * Also splits on the full-width comma, the slash and the enumeration comma, so "甲/乙、丙" gives three
 * names.
 */
private fun String.splitAuthors(): List<String> =
    split(',', '，', '/', '、').map { it.trim() }.filter { it.isNotEmpty() }
