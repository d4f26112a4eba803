/*
 * Renders the lower part of the player screen from a PlayerUiState: status banners, a media header
 * with actions, a source row, an episode row in the caller's sort order, and a three-column grid
 * of recommendations. Flags on the state decide which sections and banners appear. Every tap is
 * forwarded to a PlayerActions callback or to onToggleOrder. Apart from remembered derived values,
 * the only local state is the scroll position of the two rows. Each row scrolls its selected chip
 * into view when the selection moves.
 */
package com.garvefen.kankan.feature.player

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvefen.kankan.core.domain.Episode
import com.garvefen.kankan.core.domain.PlaySource
import com.garvefen.kankan.core.domain.VideoDetail
import com.garvefen.kankan.core.player.PlayerUiState
import com.garvefen.kankan.ui.components.MediaAction
import com.garvefen.kankan.ui.components.MediaInfoHeader
import com.garvefen.kankan.ui.components.PosterCell
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.IconGlyph
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk

/**
 * 播放页下半区：作品信息、收藏/下载/一起看/展开简介、播放源与选集（卡片式）、离线提示、推荐。
 */
@Composable
fun PlayerInfoSection(
    state: PlayerUiState,
    actions: PlayerActions,
    ascending: Boolean,
    onToggleOrder: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Until the detail has loaded, the composable returns early and the whole section stays empty.
    val detail = state.detail ?: return
    val video = detail.video
    // genreLine runs again only when the categories string or the type name changes.
    val genre = remember(detail.categories, video.typeName) { genreLine(detail) }

    // Rule-source titles get no action buttons at all. Offline playback drops favorite and
    // download but keeps watch together. For example, an online normal source yields three
    // actions, while offline it yields one.
    val mediaActions = when {
        state.isRuleSource -> emptyList()
        else -> buildList {
            if (!state.isOffline) {
                add(
                    MediaAction(
                        if (state.isFavorite) AppIcons.favorite else AppIcons.favoriteOutline,
                        if (state.isFavorite) "已收藏" else "收藏",
                        selected = state.isFavorite,
                        onClick = actions.onToggleFavorite,
                    ),
                )
                add(MediaAction(AppIcons.downloadOutline, "下载", onClick = actions.onOpenDownload))
            }
            add(MediaAction(AppIcons.watchTogetherOutline, "一起看", selected = state.watchTogetherInRoom, onClick = actions.onOpenWatchTogether))
        }
    }

    Column(
        modifier = modifier.fillMaxWidth().background(Xjk.bg),
    ) {
        // This banner uses the link glyph and does not exclude the cache banner below, so both can
        // show at once.
        if (state.isRuleSource) {
            OfflineBanner(text = "站外资源 · 由规则源提供", glyph = AppIcons.link, modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp))
        }
        if (state.isOffline || state.playingFromCache) {
            // 按离线与边下边播状态选择提示文案。
            val bannerText = when {
                // The combined case is checked first because the plain isOffline branch would
                // otherwise take it. If only playingFromCache is true, with neither offline nor
                // streaming set, the last generic text is used.
                state.isOffline && state.isStreamingLocal ->
                    "边下边播 · 正在读取下载中的数据，不消耗流量"
                state.isOffline -> "离线播放 · 读取本地缓存，不消耗流量"
                state.isStreamingLocal -> "边下边播 · 正在读取下载中的数据"
                else -> "本地缓存播放 · 不消耗流量"
            }
            OfflineBanner(text = bannerText, modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp))
        }

        // The status falls back to video.remark when updateInfo is blank. The intro and the poster
        // open the synopsis only when intro text exists; otherwise null is passed.
        MediaInfoHeader(
            title = video.title,
            poster = video.poster,
            genres = genre,
            status = detail.updateInfo.ifBlank { video.remark },
            doubanScore = video.score,
            actions = mediaActions,
            onIntroClick = if (detail.intro.isNotBlank()) actions.onOpenSynopsis else null,
            onPosterClick = if (detail.intro.isNotBlank()) actions.onOpenSynopsis else null,
        )

        SectionDivider()
        // While offline, the source header, the source row and their divider are all left out.
        if (!state.isOffline) {
            SectionHeader(
                icon = { XjkIcon(AppIcons.play, null, tint = Xjk.brand, size = 18.dp) },
                title = "播放源",
                onClick = actions.onOpenSourceSheet,
            )
            SourceRow(sources = state.sources, selectedKey = state.sourceKey, onSelectSource = actions.onSelectSource)
            SectionDivider(modifier = Modifier.padding(top = 8.dp))
        }

        // Only the "升序/降序" label and chevron inside trailing call onToggleOrder. This section just
        // reads ascending, and the caller owns the flag. The chevron points down when ascending is
        // true.
        SectionHeader(
            icon = { XjkIcon(AppIcons.episodes, null, tint = Xjk.orange, size = 18.dp) },
            title = "选集",
            onClick = actions.onOpenEpisodeSheet,
            trailing = {
                Row(
                    modifier = Modifier
                        .clickable(onClick = onToggleOrder)
                        .padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = if (ascending) "升序" else "降序",
                        color = Xjk.textSecondary,
                        fontSize = 12.sp,
                    )
                    XjkIcon(
                        if (ascending) AppIcons.chevronDown else AppIcons.chevronUp,
                        null,
                        tint = Xjk.textSecondary,
                        size = 15.dp,
                    )
                }
            },
        )
        // The raw episode list and the order flag are passed as they are; EpisodeRow does the
        // reversing itself.
        EpisodeRow(
            list = state.episodes,
            currentIndex = state.episodeIndex,
            ascending = ascending,
            onSelect = actions.onSelectEpisode,
        )

        if (state.recommendations.isNotEmpty()) {
            RecommendHeader()
            // chunked(3) makes rows of up to three. For example, 7 recommendations become rows of
            // 3, 3 and 1, and the last row gets two weighted spacers so its single cell keeps
            // one-third width.
            state.recommendations.chunked(3).forEach { row ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { v ->
                        PosterCell(
                            video = v,
                            modifier = Modifier.weight(1f),
                            onClick = { actions.onOpenVideo(v.id) },
                        )
                    }
                    // When a row is full this repeats zero times, so no spacer is added.
                    repeat(3 - row.size) { Spacer(modifier = Modifier.weight(1f)) }
                }
            }
        }
        Spacer(modifier = Modifier.height(24.dp))
    }
}

/**
 * Splits categories on ASCII comma, full-width comma, "、", "|" and "/", then trims and drops empty
 * pieces. For example, "剧情，爱情 / 都市" becomes "剧情 · 爱情 · 都市". If nothing remains, it falls back to
 * typeName, and then to areas, which may itself be blank.
 */
private fun genreLine(detail: VideoDetail): String {
    val cats = detail.categories.split(',', '，', '、', '|', '/').map { it.trim() }.filter { it.isNotEmpty() }
    return when {
        cats.isNotEmpty() -> cats.joinToString(" · ")
        detail.video.typeName.isNotBlank() -> detail.video.typeName
        else -> detail.video.areas
    }
}

/** 状态横幅（离线/站外资源）。 */
@Composable
private fun OfflineBanner(text: String, modifier: Modifier = Modifier, glyph: IconGlyph = AppIcons.cloudOff) {
    // clip comes before background so the fill gets rounded corners, and padding after background
    // acts as inner spacing. The glyph defaults to cloudOff when the caller does not pass one.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Xjk.brandSoft)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        XjkIcon(glyph, null, tint = Xjk.brandDark, size = 15.dp)
        Text(text, color = Xjk.brandDark, fontSize = 11.sp)
    }
}

@Composable
private fun SectionDivider(modifier: Modifier = Modifier) {
    // The padding is applied before height and background, so the 1dp line is drawn inset by 16dp
    // on both sides instead of spanning the full width.
    Box(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp).height(1.dp).background(Xjk.divider))
}

@Composable
private fun RecommendHeader() {
    // Uses the same paddings, icon size and title style as SectionHeader, but has no expand link.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        XjkIcon(AppIcons.sparkles, null, tint = Xjk.brand, size = 18.dp)
        Spacer(modifier = Modifier.width(7.dp))
        Text("推荐", color = Xjk.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** 带图标的 section 标题行，trailing 可放升/降序等。 */
@Composable
private fun SectionHeader(
    icon: @Composable () -> Unit,
    title: String,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    // trailing sits right after the title, and the weighted spacer pushes the expand link to the
    // far end. Only that link is clickable, not the whole row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Spacer(modifier = Modifier.width(7.dp))
        Text(title, color = Xjk.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        trailing?.invoke()
        Spacer(modifier = Modifier.weight(1f))
        Row(modifier = Modifier.clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
            Text("展开", color = Xjk.textSecondary, fontSize = 12.sp)
            XjkIcon(AppIcons.forward, contentDescription = "展开", tint = Xjk.textTertiary, size = 16.dp)
        }
    }
}

@Composable
private fun SourceRow(sources: List<PlaySource>, selectedKey: String, onSelectSource: (String) -> Unit) {
    // Each row keeps its own scroll state, which lasts as long as SourceRow stays in composition.
    val listState = rememberLazyListState()
    // 播放源切换时自动把选中项滚动进可视区。
    val selIndex = remember(sources, selectedKey) { sources.indexOfFirst { it.key == selectedKey } }
    // selIndex is -1 when no source matches the key. The check requires a value above zero, so a
    // missing selection or the first item causes no scroll. The effect restarts whenever the index
    // or the list size changes.
    LaunchedEffect(selIndex, sources.size) {
        if (selIndex > 0) listState.animateScrollToItem(selIndex.coerceAtMost(sources.lastIndex))
    }
    LazyRow(
        modifier = Modifier.fillMaxWidth().height(47.dp),
        state = listState,
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Items are addressed by position, while the selected state comes from comparing keys. The
        // callback therefore always receives the source key and never the position.
        items(sources.size) { i ->
            val s = sources[i]
            SourceChip(name = s.name, episodeCount = s.episodeCount, selected = s.key == selectedKey) { onSelectSource(s.key) }
        }
    }
}

/**
 * The fixed 91×47dp size matches the 47dp height of the source row. The count badge is pinned
 * top-end over the name.
 */
@Composable
private fun SourceChip(name: String, episodeCount: Int, selected: Boolean, onClick: () -> Unit) {
    // 右上角为集数角标，中间为两行居中的源名称。
    Box(
        modifier = Modifier
            .width(91.dp)
            .height(47.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) Xjk.chipSelectedBg else Xjk.chipBg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = episodeCount.toString(),
            color = if (selected) Xjk.chipSelectedText else Xjk.textTertiary,
            fontSize = 9.sp,
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 3.dp, end = 6.dp),
        )
        Text(
            text = name,
            color = if (selected) Xjk.chipSelectedText else Xjk.textPrimary,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 6.dp),
        )
    }
}

@Composable
private fun EpisodeRow(list: List<Episode>, currentIndex: Int, ascending: Boolean, onSelect: (Int) -> Unit) {
    // 按升/降序排列选集。
    val ordered: List<Episode> = remember(list, ascending) { if (ascending) list else list.reversed() }
    // pos is a position in the displayed list, not an episode index, and is -1 when no episode
    // carries currentIndex. For example, with ten episodes indexed 0 to 9 in descending order,
    // currentIndex 2 gives pos 7.
    val pos = remember(ordered, currentIndex) { ordered.indexOfFirst { it.index == currentIndex } }
    // Unlike SourceRow, the scroll check is pos >= 0, so position 0 is scrolled to as well.
    val listState = rememberLazyListState()
    // 当前集位置变化时把它滚入可视区。
    LaunchedEffect(pos) { if (pos >= 0) listState.animateScrollToItem(pos.coerceAtMost(ordered.lastIndex)) }
    LazyRow(
        modifier = Modifier.fillMaxWidth().height(51.dp),
        state = listState,
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(ordered.size) { i ->
            val ep = ordered[i]
            // onSelect receives the episode's own index, so the caller works with the same values
            // whichever order is shown.
            EpisodeChip(name = ep.name, selected = ep.index == currentIndex) { onSelect(ep.index) }
        }
    }
}

/**
 * The 47dp chip sits in a 51dp row, leaving vertical slack. The playing indicator replaces the
 * count badge used on source chips.
 */
@Composable
private fun EpisodeChip(name: String, selected: Boolean, onClick: () -> Unit) {
    // 当前集在右上角显示播放动效，中间为两行居中的集名。
    Box(
        modifier = Modifier
            .width(91.dp)
            .height(47.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) Xjk.chipSelectedBg else Xjk.chipBg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        if (selected) {
            EpisodePlayingIndicator(
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 4.dp, end = 6.dp),
            )
        }
        Text(
            text = name,
            color = if (selected) Xjk.chipSelectedText else Xjk.textPrimary,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 5.dp),
        )
    }
}

/** 当前播放集右上角的三竖条跳动动效。 */
@Composable
private fun EpisodePlayingIndicator(modifier: Modifier = Modifier) {
    // One infinite transition drives all three bars, so they share a clock.
    val transition = rememberInfiniteTransition(label = "episode-playing")
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(1.5.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Each bar animates from 4 to 10 dp over 480ms and then reverses. Its start is delayed by
        // i × 120ms, which gives 0, 120 and 240ms, so the bars move out of step. Bottom alignment
        // makes the bars grow upward.
        repeat(3) { i ->
            val height = transition.animateFloat(
                initialValue = 4f,
                targetValue = 10f,
                animationSpec = infiniteRepeatable(
                    animation = tween(480, delayMillis = i * 120, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "bar-$i",
            )
            // height.value is read during composition, so the indicator recomposes on every
            // animation frame while it is shown.
            Box(
                modifier = Modifier
                    .width(2.dp)
                    .height(height.value.dp)
                    .background(Xjk.chipSelectedText, RoundedCornerShape(1.dp)),
            )
        }
    }
}
