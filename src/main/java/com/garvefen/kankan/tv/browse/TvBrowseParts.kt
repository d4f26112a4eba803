/*
 * Composables for a TV browse screen: a top-bar action pill, a large home poster with a play
 * button or a placeholder card in its place, horizontal lanes of poster and continue-watching
 * cards, and ranking rows. Each lane removes duplicate ids before handing items to LazyRow, whose
 * item keys must be unique. Each lane passes its optional FocusRequester only to its first card,
 * so a caller can move focus to the start of that lane. requestTvFocus is a suspend helper a
 * caller can run once the target is composed, and it retries once on the next frame. Scores and
 * metadata appear only when they are positive or non-blank, so videos with sparse fields still lay
 * out without empty gaps or stray separators.
 */
package com.garvefen.kankan.tv.browse

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.garvefen.kankan.core.domain.ContinueWatching
import com.garvefen.kankan.core.domain.RankingItem
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.image.CoverUri
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.TvDimens
import com.garvefen.kankan.tv.ui.TvPosterCard
import com.garvefen.kankan.tv.ui.TvButton
import com.garvefen.kankan.tv.ui.TvSectionTitle
import com.garvefen.kankan.tv.ui.tvFocusable
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.IconGlyph
import com.garvefen.kankan.ui.icons.XjkIcon

/** 等焦点节点入树：焦点节点可能比调用时晚一帧登记，下一帧再请求一次。 */
suspend fun requestTvFocus(requester: FocusRequester): Boolean {
    // requestFocus throws when the requester is not yet attached to a focus target; runCatching
    // turns that into a failure, so true here only means the call did not throw.
    if (runCatching { requester.requestFocus() }.isSuccess) return true
    // withFrameNanos suspends until the next frame, which gives composition and layout time to
    // attach the node; there is just one retry, so a node that appears two or more frames later
    // still yields false.
    withFrameNanos { }
    return runCatching { requester.requestFocus() }.isSuccess
}

/** 顶栏动作胶囊。 */
@Composable
fun TvTopAction(
    icon: IconGlyph,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters: the fixed 44 dp height comes first, tvFocusable receives the click
    // handler, and the background and 18 dp horizontal inset are applied after it.
    Row(
        modifier = modifier
            .height(44.dp)
            .tvFocusable(shape = RoundedCornerShape(50), focusScale = 1.04f, onClick = onClick)
            .background(TvColors.panelHigh)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label beside it carries the meaning.
        XjkIcon(icon, null, tint = TvColors.focus, size = 18.dp)
        Spacer(Modifier.width(8.dp))
        Text(label, color = TvColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/** 首页大海报（今日热播）；OK 直达播放。 */
@Composable
fun TvHomeHero(
    video: Video,
    onPlay: () -> Unit,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
) {
    // Children draw in order, each over the last: cover image, horizontal shade, bottom shade,
    // then the text column.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(232.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(TvColors.panelHigh),
    ) {
        // ContentScale.Crop fills the full-width, 232 dp tall box and trims whatever overflows.
        AsyncImage(
            model = CoverUri.wrap(video.poster),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        // The same dark tone runs from nearly opaque (alpha F0) at the left, through 99 at 52% of
        // the width, to nearly clear (14) at the right, keeping the left-aligned text readable
        // over any poster.
        Box(
            Modifier.matchParentSize().background(
                Brush.horizontalGradient(
                    0f to Color(0xF00B0F0D),
                    0.52f to Color(0x990B0F0D),
                    1f to Color(0x140B0F0D),
                ),
            ),
        )
        // A second, vertical shade darkens the bottom edge, where the text column is anchored.
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(listOf(Color.Transparent, Color(0xB30B0F0D))),
            ),
        )
        // The column takes 74% of the width from the bottom-left, leaving the right side of the
        // poster unobscured.
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth(0.74f)
                .padding(start = 36.dp, top = 16.dp, end = 8.dp, bottom = 18.dp),
        ) {
            Text(
                "今日热播",
                color = TvColors.focus,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 2.sp,
            )
            Spacer(Modifier.height(5.dp))
            Text(
                video.title,
                color = TvColors.textPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(7.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null score counts as 0.0, so a missing, zero or negative score hides both the
                // number and its spacer; a score of 7.46 shows as "7.5", with the decimal mark
                // following the default locale.
                if ((video.score ?: 0.0) > 0.0) {
                    Text(
                        "%.1f".format(video.score ?: 0.0),
                        color = TvColors.gold,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.width(12.dp))
                }
                // Blank fields are dropped before joining, so no separator is doubled; with year
                // and type set and area blank the line reads year · type, and if all three are
                // blank the Text is skipped.
                val meta = listOf(video.year, video.areas, video.typeName)
                    .filter { it.isNotBlank() }.joinToString(" · ")
                if (meta.isNotBlank()) {
                    Text(
                        meta,
                        color = TvColors.textSecondary,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The blurb and its spacer appear only when non-blank, and the text is cut to one line
            // with an ellipsis.
            if (video.blurb.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    video.blurb,
                    color = TvColors.textSecondary,
                    fontSize = 16.sp,
                    lineHeight = 22.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(12.dp))
            // Only the play button is focusable here, so the requester focuses the button rather
            // than the whole hero.
            TvButton(text = "播放", onClick = onPlay, primary = true, icon = AppIcons.play, focusRequester = requester)
        }
    }
}

/** 今日暂无热播时的占位卡。 */
@Composable
fun TvHeroPlaceholder(modifier: Modifier = Modifier) {
    // It uses the same 232 dp height and 22 dp corners as the hero, so swapping one for the other
    // does not shift the content below; it has no focusable element.
    Box(
        modifier
            .fillMaxWidth()
            .height(232.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(TvColors.panel),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("今日暂无热播", color = TvColors.textSecondary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Text("先看看下面的分区推荐吧", color = TvColors.textTertiary, fontSize = 15.sp)
        }
    }
}

/** 横向海报行。 */
@Composable
fun TvPosterLane(
    title: String,
    videos: List<Video>,
    onOpen: (Video) -> Unit,
    modifier: Modifier = Modifier,
    moreLabel: String? = null,
    onMore: (() -> Unit)? = null,
    subtitleOf: ((Video) -> String)? = null,
    scoreOf: ((Video) -> Float?)? = null,
    requester: FocusRequester? = null,
) {
    // An empty list renders nothing, not even the title, so callers can place lanes
    // unconditionally.
    if (videos.isEmpty()) return
    // distinctBy keeps the first video for each id and drops later ones; duplicate keys in LazyRow
    // would throw. remember recomputes only when videos stops being equal to the previous list.
    val items = remember(videos) { videos.distinctBy { it.id } }
    Column(modifier.fillMaxWidth()) {
        // The "more" label is shown only when there is a handler, so a label passed without onMore
        // is ignored.
        TvSectionTitle(
            title,
            moreLabel = if (onMore != null) moreLabel else null,
            onMore = onMore,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        Spacer(Modifier.height(12.dp))
        // The 96 dp end padding lets the last card scroll clear of the right edge; the top and
        // bottom padding leave room around the cards.
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(start = 4.dp, end = 96.dp, top = 6.dp, bottom = 8.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(TvDimens.posterGap),
        ) {
            // Only index 0 receives the requester, so requesting focus on it lands on the first
            // distinct card; scoreOf's result is passed to the card as progress.
            itemsIndexed(items, key = { _, item -> item.id }) { index, video ->
                TvPosterCard(
                    video = video,
                    onClick = { onOpen(video) },
                    subtitle = subtitleOf?.invoke(video),
                    progress = scoreOf?.invoke(video),
                    focusRequester = if (index == 0) requester else null,
                )
            }
        }
    }
}

/** 继续观看横向进度卡。 */
@Composable
fun TvContinueLane(
    items: List<ContinueWatching>,
    onResume: (ContinueWatching) -> Unit,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
) {
    if (items.isEmpty()) return
    // As in TvPosterLane, the first entry per video id wins and later entries for the same video
    // are dropped, keeping the LazyRow keys unique.
    val distinct = remember(items) { items.distinctBy { it.video.id } }
    Column(modifier.fillMaxWidth()) {
        TvSectionTitle("继续观看", modifier = Modifier.padding(horizontal = 4.dp))
        Spacer(Modifier.height(12.dp))
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(start = 4.dp, end = 96.dp, top = 6.dp, bottom = 8.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(TvDimens.posterGap),
        ) {
            // Keys are the video ids because these are what the list was deduplicated on.
            itemsIndexed(distinct, key = { _, item -> item.video.id }) { index, item ->
                TvContinueCard(
                    item = item,
                    onResume = onResume,
                    requester = if (index == 0) requester else null,
                )
            }
        }
    }
}

/** 「继续观看」卡：海报 + 看到第几集 + 进度。 */
@Composable
fun TvContinueCard(
    item: ContinueWatching,
    onResume: (ContinueWatching) -> Unit,
    requester: FocusRequester?,
) {
    // onResume receives the whole ContinueWatching entry, not just the video, so the caller also
    // gets episode and progress.
    val cw = item
    val video = cw.video
    TvPosterCard(
        video = video,
        onClick = { onResume(cw) },
        subtitle = if (cw.episodeIndex > 0) {
            "看到第 ${cw.episodeIndex} 集"
        } else {
            cw.episodeName.takeIf { it.isNotBlank() }
        },
        progress = cw.progress,
        focusRequester = requester,
    )
}

/** 榜单横向卡：名次 + 海报 + 标题/评分/年份 + 评语 + 演员标签。 */
@Composable
fun TvRankingRow(
    item: RankingItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
) {
    val video = item.video
    // focusRequester sits before tvFocusable in the chain because a requester targets the focus
    // node that follows it; placed after, it would not reach that node.
    Row(
        modifier
            .fillMaxWidth()
            .height(140.dp)
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .tvFocusable(shape = RoundedCornerShape(14.dp), focusScale = 1.01f, onClick = onClick)
            .background(TvColors.panel)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 68 dp rank column keeps thumbnails aligned whether the rank has one digit or
        // three; ranks 1 to 3 are drawn at 36 sp, others at 24 sp.
        Box(Modifier.width(68.dp), contentAlignment = Alignment.Center) {
            Text(
                item.rank.toString(),
                color = rankColor(item.rank),
                fontSize = if (item.rank in 1..3) 36.sp else 24.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The panelHigh background shows through the fixed 64×96 dp thumbnail until the cover
        // loads, or if it never loads.
        Box(
            Modifier.width(64.dp).height(96.dp).clip(RoundedCornerShape(8.dp))
                .background(TvColors.panelHigh),
        ) {
            AsyncImage(
                model = CoverUri.wrap(video.poster),
                contentDescription = video.title,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        }
        Spacer(Modifier.width(18.dp))
        // weight(1f) gives the text column all width left between the thumbnail and the trailing
        // arrow.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weighted last in its row, the title gets only the width left after the score and
                // meta, so the title is truncated first.
                Text(
                    video.title,
                    color = TvColors.textPrimary,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if ((video.score ?: 0.0) > 0.0) {
                    Spacer(Modifier.width(12.dp))
                    Text(
                        "%.1f".format(video.score ?: 0.0),
                        color = TvColors.gold,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Unlike the hero, this meta line omits the type name; blank parts are dropped the
                // same way.
                val meta = listOf(video.year, video.areas).filter { it.isNotBlank() }.joinToString(" · ")
                if (meta.isNotBlank()) {
                    Spacer(Modifier.width(12.dp))
                    Text(
                        meta,
                        color = TvColors.textTertiary,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The first non-blank of item.desc, the video blurb and the video remark is shown on
            // up to two lines; if all three are blank, nothing is shown.
            val desc = item.desc.ifBlank { video.blurb }.ifBlank { video.remark }
            if (desc.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    desc,
                    color = TvColors.textSecondary,
                    fontSize = 16.sp,
                    lineHeight = 22.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // At most the first four actor chips are shown, in list order, in a row that does not
            // scroll.
            if (item.actorChips.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    item.actorChips.take(4).forEach { RankActorChip(it) }
                }
            }
        }
        Spacer(Modifier.width(14.dp))
        XjkIcon(AppIcons.forward, null, tint = TvColors.textTertiary, size = 20.dp)
    }
}

/**
 * A small single-line tag for an actor name, truncated with an ellipsis when too long.
 */
@Composable
private fun RankActorChip(name: String) {
    Box(
        Modifier.clip(RoundedCornerShape(6.dp))
            .background(TvColors.panelHigh)
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Text(name, color = TvColors.textTertiary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Ranks 1, 2 and 3 each get their own colour; every other value, including 0 or negative ranks,
 * uses the tertiary text colour.
 */
private fun rankColor(rank: Int): Color = when (rank) {
    1 -> TvColors.gold
    2 -> Color(0xFFCBD5D1)
    3 -> Color(0xFFC4864F)
    else -> TvColors.textTertiary
}
