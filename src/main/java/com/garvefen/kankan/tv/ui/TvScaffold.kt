/*
 * Builds the shared TV screen chrome in Compose: a left navigation rail, page headers, horizontal
 * poster rows, modal dialog panels, a progress bar and key-hint text. tvRailItems turns the
 * category list into rail entries placed between fixed entries, and TvRail renders them under a
 * search button. Each entry's selected state comes from the current route string, or from the
 * active category id for category entries. TvConfirmDialog is built on TvDialogPanel and moves
 * focus to its confirm button once, when it first appears. Every composable here is stateless:
 * navigation, dismissal and clicks go back to the caller through lambdas.
 */
package com.garvefen.kankan.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.garvefen.kankan.R
import com.garvefen.kankan.core.domain.Category
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.watchtogether.WatchTogetherState
import com.garvefen.kankan.tv.nav.TvRoutes
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.IconGlyph
import com.garvefen.kankan.ui.icons.XjkIcon

/**
 * Fixes the rail order: home first, then at most four categories, then ranking and mine. Six
 * categories give seven entries, because only the first four are kept; an empty list gives three.
 */
fun tvRailItems(categories: List<Category>): List<TvRailItem> {
    // Categories pick icons by index modulo the list size. take(4) keeps at most four categories
    // and there are four icons, so each category gets a different icon.
    val icons = listOf(
        AppIcons.movie,
        AppIcons.video,
        AppIcons.sparkles,
        AppIcons.watchTogether,
    )
    val fixed = listOf(
        TvRailItem("tv/home", "首页", AppIcons.tabHome),
    )
    // Only these dynamic entries set categoryId. TvRail treats a non-null categoryId as the signal
    // to match selection by id instead of by route.
    val dynamic = categories.take(4).mapIndexed { index, category ->
        TvRailItem(
            route = TvRoutes.category(category.id.toString()),
            label = category.title,
            icon = icons[index % icons.size],
            categoryId = category.id,
        )
    }
    return fixed + dynamic + listOf(
        TvRailItem("tv/ranking", "排行榜", AppIcons.tabRanking),
        TvRailItem("tv/mine", "我的", AppIcons.tabMine),
    )
}

/**
 * Renders the rail from top to bottom: logo and title, search, the tvRailItems entries, then a
 * bottom slot that shows either watch-together status or a version label.
 */
@Composable
fun TvRail(
    currentRoute: String?,
    categories: List<Category>,
    activeCategoryId: Int?,
    watchTogetherRoom: WatchTogetherState.InRoom?,
    onNavigate: (String) -> Unit,
    onSearch: () -> Unit,
    onOpenWatchTogether: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .width(TvDimens.railWidth)
            .fillMaxHeight()
            .background(TvColors.bgSoft)
            .padding(start = 20.dp, top = 20.dp, end = 16.dp, bottom = 14.dp),
    ) {
        Row(
            modifier = Modifier.padding(start = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.app_logo),
                contentDescription = null,
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(11.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(12.dp))
            Column {
                Text("幕间", color = TvColors.textPrimary, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                Text("TV 大屏版", color = TvColors.focus, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(18.dp))
        // Search is not in tvRailItems. It is selected only when the route is exactly "tv/search".
        RailButton("搜索", AppIcons.search, currentRoute == "tv/search", onSearch)
        Spacer(Modifier.height(8.dp))
        tvRailItems(categories).forEach { item ->
            val selected = if (item.categoryId != null) {
                currentRoute?.startsWith("tv/category") == true && activeCategoryId == item.categoryId
            } else {
                // Fixed entries need exact equality, so a route with extra segments, such as one
                // under "tv/home/", leaves home unselected.
                currentRoute == item.route
            }
            RailButton(item.label, item.icon, selected, onClick = { onNavigate(item.route) })
            Spacer(Modifier.height(3.dp))
        }
        // This weighted spacer takes all leftover height, which pins the status or version line to
        // the bottom of the rail.
        Spacer(Modifier.weight(1f))
        // While the user is in a room, the room status replaces the version label.
        if (watchTogetherRoom != null) {
            WatchTogetherRailStatus(watchTogetherRoom, onOpenWatchTogether)
        } else {
            Text("v2.0.2", color = TvColors.textTertiary, fontSize = 11.sp, modifier = Modifier.padding(start = 12.dp))
        }
    }
}

@Composable
private fun WatchTogetherRailStatus(
    room: WatchTogetherState.InRoom,
    onClick: () -> Unit,
) {
    // Reconnecting turns both the icon and the text gold and replaces the member count with a
    // reconnecting label.
    val reconnecting = room.reconnecting
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .tvFocusable(shape = RoundedCornerShape(9.dp), focusScale = 1.02f, onClick = onClick)
            .background(TvColors.panelHigh.copy(alpha = 0.85f))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        XjkIcon(
            glyph = AppIcons.watchTogether,
            contentDescription = null,
            tint = if (reconnecting) TvColors.gold else TvColors.focus,
            size = 16.dp,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = if (reconnecting) "一起看 · 重连中" else "一起看 · ${room.members} 人",
            color = if (reconnecting) TvColors.gold else TvColors.textSecondary,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * For the background, highlighted wins over selected. Icon and label tint treat the two alike, but
 * only selected makes the label semi-bold.
 */
@Composable
private fun RailButton(
    label: String,
    glyph: IconGlyph,
    selected: Boolean,
    onClick: () -> Unit,
    highlighted: Boolean = false,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .tvFocusable(shape = RoundedCornerShape(11.dp), focusScale = 1.02f, onClick = onClick)
            .background(
                when {
                    highlighted -> TvColors.focus.copy(alpha = 0.14f)
                    selected -> TvColors.panelHigh
                    else -> Color.Transparent
                }
            )
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        XjkIcon(
            glyph = glyph,
            contentDescription = null,
            tint = if (selected || highlighted) TvColors.focus else TvColors.textSecondary,
            size = 22.dp,
        )
        Spacer(Modifier.width(14.dp))
        Text(
            label,
            color = if (selected || highlighted) TvColors.focus else TvColors.textPrimary,
            fontSize = 17.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * The header row has a fixed height of 84dp. The back button appears only when onBack is given,
 * the title column fills the remaining width, and the trailing slot ends the row.
 */
@Composable
fun TvPageHeader(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(84.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val trailingContent = trailing
        if (onBack != null) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .tvFocusable(shape = RoundedCornerShape(50), focusScale = 1.06f, onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                XjkIcon(
                    glyph = AppIcons.back,
                    contentDescription = "返回",
                    tint = TvColors.textPrimary,
                    size = 26.dp,
                )
            }
            Spacer(Modifier.width(16.dp))
        }
        // weight(1f) keeps the trailing content pushed to the right edge whatever the title
        // length.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = TvColors.textPrimary,
                fontSize = 27.sp,
                fontWeight = FontWeight.Bold,
            )
            // isNullOrBlank hides the subtitle for null, empty and whitespace-only strings alike.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    color = TvColors.textTertiary,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }
        trailingContent?.invoke()
    }
}

@Composable
fun TvPosterRow(
    title: String,
    videos: List<Video>,
    onOpen: (Video) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    onMore: (() -> Unit)? = null,
    extraLabel: ((Video) -> String?)? = null,
    progressFraction: ((Video) -> Float?)? = null,
) {
    // An empty list renders nothing, not even the section title, so callers can pass unfiltered
    // lists without leaving a bare heading.
    if (videos.isEmpty()) return
    Column(modifier.fillMaxWidth()) {
        TvSectionTitle(
            title = title,
            modifier = Modifier.padding(horizontal = 4.dp),
            onMore = onMore,
            moreLabel = label,
        )
        Spacer(Modifier.height(16.dp))
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(start = 4.dp, top = 8.dp, end = 120.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(TvDimens.posterGap),
        ) {
            // Items are keyed by video id so cards keep their identity when the list changes.
            // LazyRow rejects duplicate keys, so ids must be unique within one row.
            items(videos, key = { it.id }) { video ->
                TvPosterCard(
                    video = video,
                    subtitle = extraLabel?.invoke(video),
                    progress = progressFraction?.invoke(video),
                    onClick = { onOpen(video) },
                )
            }
        }
    }
}

@Composable
fun TvDialogPanel(
    title: String,
    onDismiss: (() -> Unit)?,
    modifier: Modifier = Modifier,
    width: Dp = 820.dp,
    content: @Composable () -> Unit,
) {
    // Clicking outside never dismisses the dialog. Back press dismisses only when onDismiss is
    // non-null, and a null onDismiss makes the dismiss request a no-op, which gives a dialog the
    // user cannot close. Turning off the platform default width lets the width parameter take
    // effect.
    Dialog(
        onDismissRequest = { onDismiss?.invoke() },
        properties = DialogProperties(
            dismissOnBackPress = onDismiss != null,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The caller's modifier is applied first, then the fixed width, clipping, panel background
        // and inner padding, so the content sits inside a rounded 36 by 32 dp inset.
        Column(
            modifier = modifier
                .width(width)
                .clip(RoundedCornerShape(22.dp))
                .background(TvColors.panel)
                .padding(horizontal = 36.dp, vertical = 32.dp),
        ) {
            Text(title, color = TvColors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(22.dp))
            content()
        }
    }
}

@Composable
fun TvConfirmDialog(
    title: String,
    message: String,
    confirmText: String = "确认",
    dismissText: String = "取消",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The requester is remembered so the same instance stays attached to the confirm button across
    // recompositions.
    val initialFocus = remember { FocusRequester() }
    // Keying the effect on Unit runs it once, on first composition. runCatching absorbs the
    // exception requestFocus throws when the requester is not yet attached, so a failed focus
    // request cannot crash the dialog.
    LaunchedEffect(Unit) { runCatching { initialFocus.requestFocus() } }
    TvDialogPanel(title = title, onDismiss = onDismiss) {
        Text(message, color = TvColors.textSecondary, fontSize = 17.sp)
        Spacer(Modifier.height(28.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The confirm button gets the initial focus, so pressing the remote's center key right
            // away confirms.
            TvButton(text = confirmText, onClick = onConfirm, primary = true, focusRequester = initialFocus)
            TvButton(text = dismissText, onClick = onDismiss)
        }
    }
}

@Composable
fun TvProgressBar(
    fraction: Float,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth accepts only 0 to 1, so the input is clamped first: 1.4 becomes 1 and -0.2
    // becomes 0.
    val safeFraction = fraction.coerceIn(0f, 1f)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(12.dp)
            .clip(RoundedCornerShape(50))
            .background(TvColors.panelHigh),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fill bar takes its width as a fraction of the track. A fraction of 0.25 fills the
        // left quarter, and the track's rounded clip also rounds the fill's ends.
        Box(
            Modifier
                .fillMaxWidth(safeFraction)
                .height(12.dp)
                .background(TvColors.focus)
        )
    }
}

@Composable
fun TvKeyHint(text: String, modifier: Modifier = Modifier) {
    // Hints stay on a single line and are cut off with an ellipsis when they run out of space.
    Text(
        text,
        modifier = modifier,
        color = TvColors.textTertiary,
        fontSize = 13.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
