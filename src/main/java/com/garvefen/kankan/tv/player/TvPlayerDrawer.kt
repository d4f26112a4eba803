package com.garvefen.kankan.tv.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvefen.kankan.core.danmaku.DanmakuSettings
import com.garvefen.kankan.core.player.PlayerUiState
import com.garvefen.kankan.core.player.formatPlayerTime
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.TvListRow
import com.garvefen.kankan.tv.ui.TvToggleRow
import com.garvefen.kankan.ui.icons.AppIcons
import kotlinx.coroutines.delay
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** 选集面板每行的列数。 */
private const val EPISODE_COLUMNS = 5

/** 倍速档位（升序）。 */
private val TV_SPEEDS = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 2.5f, 3.0f)

/**
 * 播放器右侧抽屉菜单：一次只显示一块面板，左侧留出可点的透明区域用来关闭。
 *
 * 面板切换后短暂延迟，再对 `initialFocus` 显式请求焦点；
 * 请求失败时回退到关闭按钮。
 */
@Composable
fun TvPlayerDrawer(
    panel: TvPlayerPanel,
    state: PlayerUiState,
    actions: TvPlayerActions,
    onOpenPanel: (TvPlayerPanel) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on panel, so each panel switch gets a fresh requester that only the new panel's items
    // attach to. The LaunchedEffect below then targets that new content rather than nodes of the
    // panel just removed.
    val initialFocus = remember(panel) { FocusRequester() }
    val headerFocus = remember { FocusRequester() }
    // 关闭前先清掉焦点。
    val focusManager = LocalFocusManager.current
    // Remembered with onClose and focusManager as keys, so the scrim, the close button and the
    // panel callbacks share one lambda until either key changes.
    val closeDrawer: () -> Unit = remember(onClose, focusManager) {
        {
            // Focus is cleared before onClose, so no node inside the drawer still holds focus when
            // the drawer is removed.
            focusManager.clearFocus()
            onClose()
        }
    }

    // 规则源简介且没有推荐时，面板内没有可聚焦项，关闭按钮直接作为 initialFocus。
    val shouldAutoFocusHeader = panel == TvPlayerPanel.SYNOPSIS &&
        state.isRuleSource && state.recommendations.isEmpty()
    // Runs again on every panel change. requestFocus throws when no node holds the requester yet,
    // so both calls are wrapped in runCatching. A failure of the fallback is ignored and leaves
    // focus where it was.
    LaunchedEffect(panel) {
        // 稍等面板组合完成后再显式请求焦点，失败则退到关闭按钮。
        delay(60)
        withFrameNanos { }
        runCatching { initialFocus.requestFocus() }
            .onFailure { runCatching { headerFocus.requestFocus() } }
    }
    Row(modifier = modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        // 左侧纯点击区域：点一下关闭抽屉。
        // 不可聚焦（focusProperties canFocus=false），遥控器焦点只在右侧面板内。
        val closeScrimInteraction = remember { MutableInteractionSource() }
        // Takes all width left over after the fixed-width panel. indication = null means a tap
        // shows no ripple.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(TvColors.scrim)
                .focusProperties { canFocus = false }
                .clickable(
                    interactionSource = closeScrimInteraction,
                    indication = null,
                    onClick = closeDrawer,
                ),
        )
        // 右侧：面板本体。
        Column(
            modifier = Modifier
                .width(TvPlayerDrawerWidth)
                .fillMaxHeight()
                .background(
                    Brush.horizontalGradient(
                        listOf(TvColors.panel.copy(alpha = 0.97f), TvColors.bgSoft),
                    ),
                )
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, top = 14.dp, end = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = panel.title,
                        color = TvColors.textPrimary,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = drawerSubtitle(panel, state),
                        color = TvColors.textTertiary,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // When shouldAutoFocusHeader is true, the close button holds initialFocus and
                // headerFocus is attached nowhere. A failed first request then also fails the
                // fallback silently.
                TvPlayerIconButton(
                    icon = AppIcons.close,
                    contentDescription = "关闭面板",
                    onClick = closeDrawer,
                    focusRequester = if (shouldAutoFocusHeader) initialFocus else headerFocus,
                )
            }
            // 面板选项卡：等分按钮，下方用细分割线与内容隔开。
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Tab order follows the declaration order of TvPlayerPanel.entries. Choosing a tab
                // only reports it through onOpenPanel; the panel shown changes when the caller
                // passes a new panel back.
                TvPlayerPanel.entries.forEach { entry ->
                    TvPlayerButton(
                        text = entry.label,
                        onClick = { onOpenPanel(entry) },
                        modifier = Modifier.weight(1f),
                        selected = entry == panel,
                        horizontalPadding = 6.dp,
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(TvColors.line),
            )
            Spacer(modifier = Modifier.height(12.dp))
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                when (panel) {
                    // Choosing an episode or a source also closes the drawer. Speed, intro/outro,
                    // danmaku and synopsis actions leave it open.
                    TvPlayerPanel.EPISODES -> EpisodesPanel(state, { index ->
                        actions.onSelectEpisode(index); closeDrawer()
                    }, initialFocus)
                    TvPlayerPanel.SOURCES -> SourcesPanel(state, { key ->
                        actions.onSelectSource(key); closeDrawer()
                    }, initialFocus)
                    TvPlayerPanel.SPEED -> SpeedPanel(state, actions.onSetSpeed, initialFocus)
                    TvPlayerPanel.INTRO_OUTRO -> IntroOutroPanel(state, actions, initialFocus)
                    TvPlayerPanel.DANMAKU -> DanmakuPanel(
                        state,
                        actions.onSetDanmakuSettings,
                        actions.onRetryDanmaku,
                        initialFocus,
                    )
                    TvPlayerPanel.SYNOPSIS -> SynopsisPanel(state, actions, initialFocus)
                }
            }
            Text(
                text = "BACK 关闭面板 · OK 选择",
                modifier = Modifier
                    .padding(start = 24.dp, bottom = 12.dp),
                color = TvColors.textTertiary,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * Builds one line of context for the header. For example, 24 episodes on episode 3 gives "共 24 集 ·
 * 当前 " followed by displayEpisodeName.
 */
private fun drawerSubtitle(panel: TvPlayerPanel, state: PlayerUiState): String = when (panel) {
    TvPlayerPanel.EPISODES -> "共 ${state.episodes.size} 集 · 当前 ${state.displayEpisodeName}"
    // A blank sourceName is shown as "自动".
    TvPlayerPanel.SOURCES -> "共 ${state.sources.size} 条线路 · 当前 ${state.sourceName.ifBlank { "自动" }}"
    TvPlayerPanel.SPEED -> "当前 ${formatSpeed(state.speed)}"
    TvPlayerPanel.INTRO_OUTRO -> state.introOutroSummary
    TvPlayerPanel.DANMAKU -> buildString {
        append("本集 ${state.danmakuItems.size} 条")
        if (state.danmakuLoading) append(" · 加载中")
        if (state.danmakuSourceName.isNotBlank()) append(" · ${state.danmakuSourceName}")
    }
    // With no video this is an empty string. Blank fields are not filtered here, so separators can
    // appear with nothing between them.
    TvPlayerPanel.SYNOPSIS -> state.video?.let { "${it.year} · ${it.typeName} · ${it.areas}" }.orEmpty()
}

@Composable
private fun EpisodesPanel(
    state: PlayerUiState,
    onSelectEpisode: (Int) -> Unit,
    initialFocus: FocusRequester,
) {
    val episodes = state.episodes
    // Returning early leaves initialFocus unattached, so the drawer's focus request falls back to
    // the close button.
    if (episodes.isEmpty()) {
        TvPanelHint(text = "这一条线路还没有可播放的集数，换个播放源试试。")
        return
    }
    // 焦点落点：当前集；找不到就第一集。
    val focusIndex = episodes.firstOrNull { it.index == state.episodeIndex }?.index
        ?: episodes.first().index
    val scrollState = rememberScrollState()
    // 按 5 列 chunked 分行，左右方向键在行内移动，上下方向键跳到上一行/下一行。
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 20.dp),
    ) {
        // For example, 12 episodes give rows of 5, 5 and 2. The last row then gets 3 weighted
        // spacers, so its cells keep the width of a full row.
        episodes.chunked(EPISODE_COLUMNS).forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { episode ->
                    TvPlayerCell(
                        text = episodeLabel(episode.index, episode.name),
                        selected = episode.index == state.episodeIndex,
                        onClick = { onSelectEpisode(episode.index) },
                        modifier = Modifier
                            .weight(1f)
                            .height(52.dp),
                        focusRequester = if (episode.index == focusIndex) initialFocus else null,
                    )
                }
                // 不满一行用透明占位补齐，保持列对齐（避免最后一行的卡片被拉伸）。
                repeat(EPISODE_COLUMNS - row.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
    }
}

@Composable
private fun SourcesPanel(
    state: PlayerUiState,
    onSelectSource: (String) -> Unit,
    initialFocus: FocusRequester,
) {
    val sources = state.sources
    // Same early return as the episodes panel. Focus falls back to the close button.
    if (sources.isEmpty()) {
        TvPanelHint(text = "这部片还没有可用线路。")
        return
    }
    // Falls back to the first source when the current key is not in the list.
    val focusKey = sources.firstOrNull { it.key == state.sourceKey }?.key ?: sources.first().key
    // 线路竖向列表；有缓存提示时先显示在列表上方。
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        if (state.cacheNotice.isNotBlank()) {
            TvPanelHint(text = "当前播放：${state.cacheNotice}")
        }
        sources.forEach { source ->
            TvListRow(
                title = source.name,
                detail = "${source.episodes.size} 集",
                value = if (source.key == state.sourceKey) "当前" else null,
                onClick = { onSelectSource(source.key) },
                modifier = Modifier.bringIntoViewOnFocus().padding(vertical = 4.dp),
                focusRequester = if (source.key == focusKey) initialFocus else null,
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
    }
}

@Composable
private fun SpeedPanel(
    state: PlayerUiState,
    onSetSpeed: (Float) -> Unit,
    initialFocus: FocusRequester,
) {
    // 与当前倍速相同的档位作为焦点落点；没有匹配时用 1.0x。
    val currentSpeed = TV_SPEEDS.firstOrNull { abs(it - state.speed) < 0.01f } ?: TV_SPEEDS[2]
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        TvPanelSection(title = "播放速度")
        // 8 speeds make two full rows of 4, so the spacer padding below adds nothing until the
        // list length stops being a multiple of 4.
        TV_SPEEDS.chunked(4).forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                row.forEach { speed ->
                    TvPlayerCell(
                        text = formatSpeed(speed),
                        selected = speed == currentSpeed,
                        onClick = { onSetSpeed(speed) },
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp),
                        focusRequester = if (speed == currentSpeed) initialFocus else null,
                    )
                }
                repeat(4 - row.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // 倍速是否保留由设置页的「记住倍速」决定。
        TvPanelHint(text = "倍速只影响本机播放，不改动画质；退出播放页后按设置里的「记住倍速」决定是否保留。")
    }
}

@Composable
private fun SynopsisPanel(
    state: PlayerUiState,
    actions: TvPlayerActions,
    initialFocus: FocusRequester,
) {
    val detail = state.detail
    val video = state.video
    val scrollState = rememberScrollState()
    // 规则源有推荐时，焦点落到第一条推荐；否则落到收藏按钮。
    val recommendations = state.recommendations
    // Only a rule source with recommendations puts focus on the first recommendation. A non-rule
    // source with recommendations still lands on the favourite button. A rule source without them
    // has neither target, which is the shouldAutoFocusHeader case in the drawer.
    val canOpenVideo = state.isRuleSource && recommendations.isNotEmpty()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = video?.title.orEmpty().ifBlank { "简介" },
                modifier = Modifier.weight(1f),
                color = TvColors.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (state.isRuleSource) {
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = "站外资源",
                    color = TvColors.gold,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        val facts = buildList {
            video?.typeName?.takeIf { it.isNotBlank() }?.let { add(it) }
            video?.areas?.takeIf { it.isNotBlank() }?.let { add(it) }
            video?.year?.takeIf { it.isNotBlank() }?.let { add(it) }
            (video?.score ?: 0.0).takeIf { it > 0.0 }?.let { add("评分 ${"%.1f".format(Locale.US, it)}") }
            video?.remark?.takeIf { it.isNotBlank() }?.let { add(it) }
        }
        Text(
            text = facts.joinToString("  ·  "),
            color = TvColors.textSecondary,
            fontSize = 16.sp,
        )
        // 收藏入口只在非规则源显示。
        if (!state.isRuleSource) {
            Spacer(modifier = Modifier.height(14.dp))
            TvPlayerButton(
                text = if (state.isFavorite) "已收藏" else "加入收藏",
                onClick = actions.onToggleFavorite,
                leadingIcon = if (state.isFavorite) AppIcons.favorite else AppIcons.favoriteOutline,
                modifier = Modifier.bringIntoViewOnFocus(),
                selected = state.isFavorite,
                focusRequester = if (!canOpenVideo) initialFocus else null,
            )
        }
        val actors = detail?.actors.orEmpty()
        val director = detail?.director.orEmpty()
        if (director.isNotBlank()) {
            Spacer(modifier = Modifier.height(12.dp))
            InfoLine("导演", director)
        }
        if (actors.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            // At most 6 actors are joined, and InfoLine cuts the result at 3 lines.
            InfoLine("主演", actors.take(6).joinToString(" / "))
        }
        // A blank detail intro falls back to the video blurb. If both are blank, the whole section
        // is skipped.
        val intro = detail?.intro.orEmpty().ifBlank { video?.blurb.orEmpty() }
        if (intro.isNotBlank()) {
            Spacer(modifier = Modifier.height(14.dp))
            TvPanelSection(title = "剧情简介")
            Text(
                text = intro,
                modifier = Modifier.padding(horizontal = 4.dp),
                color = TvColors.textSecondary,
                fontSize = 16.sp,
                lineHeight = 25.sp,
            )
        }
        if (recommendations.isNotEmpty()) {
            Spacer(modifier = Modifier.height(16.dp))
            TvPanelSection(title = "相关推荐")
            // Only the first 8 recommendations are listed. Index 0 of that slice is the focus
            // target.
            recommendations.take(8).forEachIndexed { index, video ->
                TvListRow(
                    title = video.title,
                    detail = buildList {
                        video.year.takeIf { it.isNotBlank() }?.let { add(it) }
                        video.typeName.takeIf { it.isNotBlank() }?.let { add(it) }
                        video.remark.takeIf { it.isNotBlank() }?.let { add(it) }
                    }.joinToString(" · "),
                    value = (video.score ?: 0.0).takeIf { it > 0.0 }?.let { score ->
                        "%.1f".format(Locale.US, score)
                    },
                    onClick = { actions.onOpenVideo(video.id) },
                    modifier = Modifier.bringIntoViewOnFocus().padding(vertical = 3.dp),
                    focusRequester = if (canOpenVideo && index == 0) initialFocus else null,
                )
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
    }
}

@Composable
private fun InfoLine(label: String, value: String) {
    Row(verticalAlignment = Alignment.Top) {
        Text(
            text = label,
            modifier = Modifier.width(60.dp),
            color = TvColors.textTertiary,
            fontSize = 16.sp,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = TvColors.textSecondary,
            fontSize = 16.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 片头片尾面板：开关、以 5 秒为步长调整时长、以当前进度标记。 */
@Composable
private fun IntroOutroPanel(
    state: PlayerUiState,
    actions: TvPlayerActions,
    initialFocus: FocusRequester,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TvToggleRow(
            title = "跳过片头",
            checked = state.introEnabled,
            onCheckedChange = actions.onSetIntroEnabled,
            modifier = Modifier.focusRequester(initialFocus),
        )
        TvStepperRow(
            title = "片头时长",
            value = formatPlayerTime(state.introSeconds * 1000L),
            onMinus = { actions.onStepIntroSeconds(-INTRO_OUTRO_STEP) },
            onPlus = { actions.onStepIntroSeconds(INTRO_OUTRO_STEP) },
            minusEnabled = state.introSeconds > 0,
        )
        TvPlayerButton(text = "以当前进度为片头结束", onClick = actions.onMarkIntro)
        TvToggleRow(title = "跳过片尾", checked = state.outroEnabled, onCheckedChange = actions.onSetOutroEnabled)
        TvStepperRow(
            title = "片尾时长",
            value = formatPlayerTime(state.outroSeconds * 1000L),
            onMinus = { actions.onStepOutroSeconds(-INTRO_OUTRO_STEP) },
            onPlus = { actions.onStepOutroSeconds(INTRO_OUTRO_STEP) },
            minusEnabled = state.outroSeconds > 0,
        )
        TvPlayerButton(text = "以当前进度为片尾开始", onClick = actions.onMarkOutro)
    }
}

/** 片头片尾时长每按一次的步长（秒）。 */
private const val INTRO_OUTRO_STEP = 5

/** 弹幕面板（遥控器版）：开关、速度、字号、不透明度、时间偏移；加载失败可重试。 */
@Composable
private fun DanmakuPanel(
    state: PlayerUiState,
    onSettings: (DanmakuSettings) -> Unit,
    onRetry: () -> Unit,
    initialFocus: FocusRequester,
) {
    val s = state.danmakuSettings
    val set: (DanmakuSettings) -> Unit = { onSettings(it.normalized()) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TvToggleRow(
            title = "显示弹幕",
            checked = s.enabled,
            onCheckedChange = { set(s.copy(enabled = it)) },
            modifier = Modifier.focusRequester(initialFocus),
        )
        state.danmakuError?.let { error ->
            TvPanelHint(text = error)
            TvPlayerButton(text = "重新加载弹幕", onClick = onRetry)
        }
        TvStepperRow(
            title = "速度", value = formatSpeed(s.speed),
            onMinus = { set(s.copy(speed = s.speed - 0.25f)) }, onPlus = { set(s.copy(speed = s.speed + 0.25f)) },
            minusEnabled = s.speed > DanmakuSettings.MIN_SPEED, plusEnabled = s.speed < DanmakuSettings.MAX_SPEED,
        )
        TvStepperRow(
            title = "字号", value = "${s.sizeSp.roundToInt()}",
            onMinus = { set(s.copy(sizeSp = s.sizeSp - 2f)) }, onPlus = { set(s.copy(sizeSp = s.sizeSp + 2f)) },
            minusEnabled = s.sizeSp > DanmakuSettings.MIN_SIZE_SP, plusEnabled = s.sizeSp < DanmakuSettings.MAX_SIZE_SP,
        )
        TvStepperRow(
            title = "不透明度", value = "${(s.opacity * 100).roundToInt()}%",
            onMinus = { set(s.copy(opacity = s.opacity - 0.1f)) }, onPlus = { set(s.copy(opacity = s.opacity + 0.1f)) },
            minusEnabled = s.opacity > DanmakuSettings.MIN_OPACITY, plusEnabled = s.opacity < DanmakuSettings.MAX_OPACITY,
        )
        TvStepperRow(
            title = "时间偏移", value = String.format(Locale.US, "%+.1fs", s.offsetMs / 1000f),
            onMinus = { set(s.copy(offsetMs = s.offsetMs - 500L)) }, onPlus = { set(s.copy(offsetMs = s.offsetMs + 500L)) },
            minusEnabled = s.offsetMs > -DanmakuSettings.MAX_OFFSET_MS, plusEnabled = s.offsetMs < DanmakuSettings.MAX_OFFSET_MS,
        )
    }
}
