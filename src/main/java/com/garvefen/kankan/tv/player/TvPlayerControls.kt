/*
 * Renders the remote-driven TV player overlay: the controls layer, a buffering spinner and an
 * error layer, all drawn from an immutable PlayerUiState. User input goes out through the
 * TvPlayerActions callbacks. The controls layer stacks two gradient scrims, a top bar, a progress
 * row, a toolbar and a key-hint line. Every focusable element takes a FocusRequester from
 * TvPlayerFocusSet and reports its focus, under a fixed string id, to the shared
 * TvControlFocusTracker. The same focusLocked flag goes to every control, so one value governs
 * focusability of the whole layer.
 */
package com.garvefen.kankan.tv.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvefen.kankan.core.player.PlayerError
import com.garvefen.kankan.core.player.PlayerUiState
import com.garvefen.kankan.core.player.formatPlayerTime
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.tvFocusable
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * 控制层：顶部渐变渐暗 + 顶栏（返回/标题/一起看/收藏）+ 底部渐变渐暗 +
 * 进度行（可聚焦）+ 功能按钮条（播放/上下集/选集/线路/
 * 倍速/片头尾/弹幕/简介/刷新）+ 按键提示。
 *
 * @param onProgressFocusChanged 进度条聚焦变化回调。
 */
@Composable
fun TvPlayerControlLayer(
    state: PlayerUiState,
    actions: TvPlayerActions,
    focus: TvPlayerFocusSet,
    tracker: TvControlFocusTracker,
    focusLocked: Boolean,
    isWatchingTogether: Boolean,
    onProgressFocusChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Children of this Box are drawn in declaration order, so the two scrims come first and sit
    // beneath the text and buttons that follow. The top scrim fades from 80% black to clear over
    // 170dp. The bottom scrim passes through 55% to 88% black over 250dp.
    Box(modifier = modifier.fillMaxSize()) {
        // 顶部渐变渐暗
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(170.dp)
                .align(Alignment.TopCenter)
                .background(
                    Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.8f), Color.Transparent)),
                ),
        )
        // 底部渐变渐暗
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(250.dp)
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.55f),
                            Color.Black.copy(alpha = 0.88f),
                        ),
                    ),
                ),
        )

        // Aligned to the top of the full-screen Box, while its own safe-drawing inset padding
        // keeps its content clear of system bars or cutouts.
        TvPlayerTopBar(
            state = state,
            actions = actions,
            focus = focus,
            tracker = tracker,
            focusLocked = focusLocked,
            isWatchingTogether = isWatchingTogether,
            modifier = Modifier.align(Alignment.TopCenter),
        )

        // Bottom stack, ordered top to bottom as progress row, toolbar and hint line. Safe-drawing
        // insets are applied before the fixed padding, so the 36dp and 14dp margins add to
        // whatever the system reserves.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(start = 36.dp, end = 36.dp, bottom = 14.dp),
        ) {
            // onProgressFocusChanged is forwarded straight into the row's focus listener, so the
            // caller learns when D-pad focus enters or leaves the seek bar.
            TvPlayerProgressRow(
                state = state,
                focus = focus,
                tracker = tracker,
                focusLocked = focusLocked,
                onProgressFocusChanged = onProgressFocusChanged,
            )
            Spacer(Modifier.height(8.dp))
            TvPlayerToolbar(
                state = state,
                actions = actions,
                focus = focus,
                tracker = tracker,
                focusLocked = focusLocked,
            )
            Spacer(Modifier.height(4.dp))
            // Static key legend limited to one line. On narrow screens it ends in an ellipsis
            // instead of pushing the toolbar upward.
            Text(
                text = "OK 确定 · ← → 快进/快退 10 秒 · ↑ ↓ 切换 · BACK 收起控制/返回",
                color = TvColors.textTertiary.copy(alpha = 0.9f),
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}

/** 顶部栏：返回 + 标题/元信息 + 一起看 + 收藏（仅站内资源）。 */
@Composable
private fun TvPlayerTopBar(
    state: PlayerUiState,
    actions: TvPlayerActions,
    focus: TvPlayerFocusSet,
    tracker: TvControlFocusTracker,
    focusLocked: Boolean,
    isWatchingTogether: Boolean,
    modifier: Modifier = Modifier,
) {
    // Layout is back button, a title column that takes all leftover width through weight(1f), then
    // the watch-together button and, for on-site content, the favorite button.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(start = 30.dp, end = 30.dp, top = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TvPlayerIconButton(
            icon = AppIcons.back, contentDescription = "返回", onClick = actions.onBack,
            focusRequester = focus.back, focusLocked = focusLocked, focusId = "back", tracker = tracker,
        )
        Spacer(Modifier.width(18.dp))
        // The weight on this column is what squeezes the title and meta line. Both are single-line
        // with an ellipsis, so a long title never pushes the right-hand buttons off screen.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // ifBlank maps an empty or whitespace title to null, so a missing video and a
                // blank title both fall back to the same placeholder text.
                Text(
                    text = state.video?.title?.ifBlank { null } ?: "播放中",
                    color = TvColors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // isRuleSource chooses between the off-site badge shown here and the favorite
                // button further down. For any given state exactly one of the two appears.
                if (state.isRuleSource) {
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = "站外资源",
                        color = TvColors.gold,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .border(1.dp, TvColors.gold.copy(alpha = 0.7f), RoundedCornerShape(50))
                            .padding(horizontal = 10.dp, vertical = 3.dp),
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                text = topMetaLine(state),
                color = TvColors.textSecondary, fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
        }
        Spacer(Modifier.width(18.dp))
        // 一起看：已在一起看时显示实心图标并处于选中态
        TvPlayerButton(
            text = "一起看",
            onClick = actions.onOpenWatchTogether,
            leadingIcon = if (isWatchingTogether) AppIcons.watchTogether else AppIcons.watchTogetherOutline,
            selected = isWatchingTogether,
            focusRequester = focus.watchTogether, focusLocked = focusLocked, focusId = "watchTogether", tracker = tracker,
        )
        // 站内资源才有收藏；站外源收藏键隐藏。
        if (!state.isRuleSource) {
            Spacer(Modifier.width(12.dp))
            // Label, icon and selected state all follow isFavorite, so toggling through
            // onToggleFavorite redraws all three together after the state updates.
            TvPlayerButton(
                text = if (state.isFavorite) "已收藏" else "收藏",
                onClick = actions.onToggleFavorite,
                leadingIcon = if (state.isFavorite) AppIcons.favorite else AppIcons.favoriteOutline,
                selected = state.isFavorite,
                focusRequester = focus.favorite, focusLocked = focusLocked, focusId = "favorite", tracker = tracker,
            )
        }
    }
}

/** 元信息行：集名 · 源名 · 分类 · 年份 · 评分 · 缓存标记。 */
private fun topMetaLine(state: PlayerUiState): String {
    // Builds the line by appending only non-blank fields in a fixed order, so absent data leaves
    // no empty separators behind.
    val video = state.video
    val parts = mutableListOf<String>()
    if (state.displayEpisodeName.isNotBlank()) parts.add(state.displayEpisodeName)
    if (state.sourceName.isNotBlank()) parts.add(state.sourceName)
    video?.typeName?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
    video?.year?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
    // A null video or a score of 0 or below adds nothing. Locale.US forces a dot decimal, so 7.86
    // becomes "评分 7.9" on every device locale.
    if ((video?.score ?: 0.0) > 0.0) parts.add("评分 ${String.format(Locale.US, "%.1f", video?.score ?: 0.0)}")
    if (state.cacheNotice.isNotBlank()) parts.add(state.cacheNotice)
    // Separator is a dot padded with two spaces on each side. For example, episode "第1集", source
    // "线路A" and year "2020" give "第1集  ·  线路A  ·  2020". If no field qualifies the result is an
    // empty string.
    return parts.joinToString("  ·  ")
}

/** 进度行：当前时间 · 可聚焦进度条（播放进度 + 缓冲）· 总时长 · 缓冲信息。 */
@Composable
private fun TvPlayerProgressRow(
    state: PlayerUiState,
    focus: TvPlayerFocusSet,
    tracker: TvControlFocusTracker,
    focusLocked: Boolean,
    onProgressFocusChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // progress and bufferedProgress are used as fractions of the bar width, read once per
    // recomposition and captured by the Canvas draw lambda.
    val progress = state.progress
    val buffered = state.bufferedProgress
    // Modifier order matters here. focusProperties comes before focusRequester and the focus
    // listener, so while focusLocked is false the row can be neither requested nor focused.
    // tvFocusable receives an empty onClick, which only makes the row a focus target; no action
    // runs on OK.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            // focusLocked 为 false 时进度条不可获得焦点
            .then(if (focusLocked) Modifier else Modifier.focusProperties { canFocus = false })
            .focusRequester(focus.progress)
            .onFocusChanged {
                // The caller's callback runs before the tracker update, and both run on every
                // focus change, including losing focus.
                onProgressFocusChanged(it.isFocused)
                tracker.onFocusChanged("progress", it.isFocused)
            }
            .tvFocusable(
            shape = RoundedCornerShape(12.dp),
            focusScale = 1f,
            onClick = { },
        )
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Current position, formatted by formatPlayerTime from state.positionMs.
        Text(text = formatPlayerTime(state.positionMs), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // 可视化进度条：Canvas 直接绘制。
        Canvas(
            modifier = Modifier
                .weight(1f)
                .height(14.dp)
                .padding(horizontal = 14.dp),
        ) {
            // The bar is inset by the thumb radius, 7dp, on each side, so a thumb at 0 or 1 stays
            // fully inside the canvas.
            val barStart = 7.dp.toPx()
            val barEnd = size.width - barStart
            val y = size.height / 2f
            // Coerced to at least 1px so a canvas narrower than 14dp still gives a positive
            // length. For example, a 200px-wide canvas at density 1 has barStart 7 and width 186,
            // so progress 0.5 puts the thumb at x = 100.
            val width = (barEnd - barStart).coerceAtLeast(1f)
            // 底轨
            drawLine(TvColors.progressTrack, Offset(barStart, y), Offset(barEnd, y), strokeWidth = 6.dp.toPx(), cap = StrokeCap.Round)
            // 缓冲段
            if (buffered > progress) {
                // Drawn only when buffering is ahead of playback. It starts at the played position
                // rather than at barStart, and it is painted before the played segment so the
                // played colour always wins where the two meet. Only the buffered end is clamped
                // to 0..1.
                drawLine(
                    Color.White.copy(alpha = 0.5f),
                    Offset(barStart + width * progress, y),
                    Offset(barStart + width * buffered.coerceIn(0f, 1f), y),
                    strokeWidth = 6.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
            // 已播段 + 拇指
            val thumbCenterX = barStart + width * progress
            // Played segment runs from the bar start to the thumb centre and uses the same 6dp
            // round-capped stroke as the track.
            drawLine(TvColors.progressActive, Offset(barStart, y), Offset(thumbCenterX, y), strokeWidth = 6.dp.toPx(), cap = StrokeCap.Round)
            // Outer thumb is a 7dp-radius disc in the active colour. The next circle draws a white
            // core at 42% of that radius, about 2.94dp, centred on the same point.
            drawCircle(color = TvColors.progressActive, radius = 7.dp.toPx(), center = Offset(thumbCenterX, y))
            drawCircle(color = Color.White, radius = 7.dp.toPx() * 0.42f, center = Offset(thumbCenterX, y))
        }
        Text(text = formatPlayerTime(state.durationMs), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // Shows buffered time as an absolute duration from state.bufferedMs, separate from the
        // bufferedProgress fraction drawn on the bar.
        Text(
            text = "缓冲 ${formatPlayerTime(state.bufferedMs)}",
            color = TvColors.textTertiary,
            fontSize = 14.sp,
            modifier = Modifier.padding(start = 14.dp),
        )
    }
}

/** 功能按钮条。 */
@Composable
private fun TvPlayerToolbar(
    state: PlayerUiState,
    actions: TvPlayerActions,
    focus: TvPlayerFocusSet,
    tracker: TvControlFocusTracker,
    focusLocked: Boolean,
    modifier: Modifier = Modifier,
) {
    // Read once so the label and the selected flag of the danmaku button always agree.
    val danmakuEnabled = state.danmakuSettings.enabled
    // spacedBy puts 9dp between every child, the weighted Spacer included. The flexible gap
    // therefore sits between the episode controls on the left and the panel buttons on the right.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        TvPlayerButton(
            text = if (state.isPlaying) "暂停" else "播放",
            onClick = actions.onTogglePlay,
            focusRequester = focus.playPause, focusLocked = focusLocked, focusId = "play", tracker = tracker,
        )
        // Previous and next stay in the row when unavailable and are only disabled, so the toolbar
        // layout does not shift between episodes.
        TvPlayerButton(
            text = "上一集", onClick = actions.onPrevEpisode, enabled = state.hasPrevEpisode,
            focusRequester = focus.prevEpisode, focusLocked = focusLocked, focusId = "prev", tracker = tracker,
        )
        TvPlayerButton(
            text = "下一集", onClick = actions.onNextEpisode, enabled = state.hasNextEpisode,
            focusRequester = focus.nextEpisode, focusLocked = focusLocked, focusId = "next", tracker = tracker,
        )

        // Takes all leftover width, pushing every following button to the right edge.
        Spacer(Modifier.weight(1f))

        TvPlayerButton("选集", { actions.onOpenPanel(TvPlayerPanel.EPISODES) }, focusRequester = focus.episodes, focusLocked = focusLocked, focusId = "episodes", tracker = tracker)
        // Route switching is disabled offline or when no sources exist, even though the panel
        // could still be opened programmatically through onOpenPanel.
        TvPlayerButton(
            text = "线路",
            onClick = { actions.onOpenPanel(TvPlayerPanel.SOURCES) },
            enabled = !state.isOffline && state.sources.isNotEmpty(),
            focusRequester = focus.sources, focusLocked = focusLocked, focusId = "sources", tracker = tracker,
        )
        // The label embeds the current speed through formatSpeed, so the button text updates
        // whenever state.speed changes.
        TvPlayerButton("倍速 ${formatSpeed(state.speed)}", { actions.onOpenPanel(TvPlayerPanel.SPEED) }, focusRequester = focus.speed, focusLocked = focusLocked, focusId = "speed", tracker = tracker)
        TvPlayerButton("片头尾", { actions.onOpenPanel(TvPlayerPanel.INTRO_OUTRO) }, focusRequester = focus.introOutro, focusLocked = focusLocked, focusId = "introOutro", tracker = tracker, spacerBefore = 12.dp)
        TvPlayerButton(
            text = if (danmakuEnabled) "弹幕 开" else "弹幕 关",
            onClick = actions.onToggleDanmaku,
            selected = danmakuEnabled,
            focusRequester = focus.danmaku, focusLocked = focusLocked, focusId = "danmaku", tracker = tracker,
        )
        TvPlayerButton("简介", { actions.onOpenPanel(TvPlayerPanel.SYNOPSIS) }, focusRequester = focus.synopsis, focusLocked = focusLocked, focusId = "synopsis", tracker = tracker)
        TvPlayerButton("刷新", actions.onRefresh, focusRequester = focus.refresh, focusLocked = focusLocked, focusId = "refresh", tracker = tracker)
    }
}

/** 缓冲指示器：居中的圆形进度。 */
@Composable
fun TvPlayerBuffering(modifier: Modifier = Modifier) {
    // Fills the parent and centres a 38dp white spinner. It takes no state, so the caller decides
    // when to show it.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(38.dp),
            color = Color.White,
            strokeWidth = 3.dp,
        )
    }
}

/** 播放错误浮层：自动获取焦点便于遥控器操作（重试/换源/返回）。 */
@Composable
fun TvPlayerErrorLayer(
    error: PlayerError,
    actions: TvPlayerActions,
    allowSwitchSource: Boolean,
    modifier: Modifier = Modifier,
) {
    // remember keeps one requester for the lifetime of this layer, and it is attached to the
    // primary button below.
    val retryRequester = remember { FocusRequester() }
    // Keyed on the message text, so a new error with different wording requests focus again, while
    // recompositions with the same message do not. The delay gives the button time to attach its
    // requester first. runCatching absorbs the exception Compose throws when requestFocus runs on
    // an unattached requester.
    LaunchedEffect(error.message) {
        delay(60) // 短暂延迟后再请求焦点
        runCatching { retryRequester.requestFocus() }
    }
    // Background colour is ARGB with alpha 0xF0, about 94% opaque black, which nearly hides the
    // video behind the message.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xF0000000)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.width(760.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            XjkIcon(AppIcons.errorCircle, contentDescription = null, tint = TvColors.error, size = 34.dp)
            Spacer(Modifier.height(14.dp))
            Text(
                text = error.message,
                color = TvColors.textPrimary,
                fontSize = 21.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            // Technical detail appears only when present and non-blank, capped at two lines.
            error.technical?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = it,
                    color = TvColors.textTertiary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            Spacer(Modifier.height(26.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // One button serves two roles. When canRefreshEntitlement is true it becomes
                // refresh-entitlement and ignores canRetry for both its action and its enabled
                // state. Otherwise it retries and is enabled only when canRetry is true.
                TvPlayerButton(
                    text = if (error.canRefreshEntitlement) "刷新权益" else "重试",
                    onClick = if (error.canRefreshEntitlement) actions.onRefreshEntitlement else actions.onRetry,
                    enabled = error.canRefreshEntitlement || error.canRetry,
                    focusRequester = retryRequester,
                )
                // Both the error's own flag and the caller's allowSwitchSource must be true, so
                // the caller can suppress source switching even for errors that support it.
                if (error.canSwitchSource && allowSwitchSource) {
                    TvPlayerButton("换一个源", actions.onSwitchSource)
                }
                // The back button is always shown and takes no enabled flag, so every error screen
                // keeps a way out.
                TvPlayerButton("返回", actions.onBack)
            }
        }
    }
}
