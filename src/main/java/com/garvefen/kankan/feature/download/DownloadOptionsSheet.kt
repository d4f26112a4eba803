/*
 * A Compose bottom sheet for one video and one source that lets the user pick episodes, shows
 * estimated download sizes and enqueues download tasks through the repository. The repository's
 * task list is observed to find episodes already completed on the same sourceKey. Those episodes
 * are left out of the selection count, the estimation and the download start. When the selection
 * changes, an effect waits briefly, resolves playback for up to MAX_ESTIMATES episodes that have
 * no estimate yet, and stores each estimate in a map keyed by episode index. The start button
 * resolves and enqueues the chosen episodes one by one in a coroutine, and EpisodeChip draws each
 * grid cell.
 */
package com.garvefen.kankan.feature.download

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garvefen.kankan.core.domain.Episode
import com.garvefen.kankan.core.domain.PlaybackInfo
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.download.DownloadEstimate
import com.garvefen.kankan.core.download.DownloadRepository
import com.garvefen.kankan.core.download.DownloadStatus
import com.garvefen.kankan.core.download.DownloadTask
import com.garvefen.kankan.core.download.downloadRequestOf
import com.garvefen.kankan.core.net.DownloadGate
import com.garvefen.kankan.core.net.NetworkMonitor
import com.garvefen.kankan.ui.components.SheetHeader
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 一次最多预估大小的集数。 */
private const val MAX_ESTIMATES = 8

/**
 * 下载面板：选集 + 显示预计大小 + 开始下载。
 *
 * @param video             要下载的剧集
 * @param episodes          当前线路的集列表
 * @param sourceKey         下载用的线路标识
 * @param sourceName        线路名
 * @param initialEpisodeIndex 默认勾选的集。
 * @param downloads         下载仓库 —— 预估和入队都走它。
 * @param resolvePlayback   给定集下标返回 [PlaybackInfo]。
 * @param networkMonitor    用于显示网络门禁提示。
 * @param onStarted         入队成功后回传创建的任务。
 * @param onBack            传入时在头部显示「下载列表」入口。
 */
@Composable
fun DownloadOptionsSheet(
    video: Video,
    episodes: List<Episode>,
    sourceKey: String,
    sourceName: String,
    initialEpisodeIndex: Int,
    downloads: DownloadRepository,
    resolvePlayback: suspend (Int) -> PlaybackInfo?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    networkMonitor: NetworkMonitor? = null,
    onStarted: (List<DownloadTask>) -> Unit = {},
    onBack: (() -> Unit)? = null,
) {
    // Collected with lifecycle awareness, so any change to the repository's task list recomposes
    // the sheet and recomputes the completed set below.
    val tasks by downloads.tasks.collectAsStateWithLifecycle()

    // 该线路下已下完的集，按集下标索引。
    val completedEpisodeIndexes = remember(tasks, sourceKey) {
        // Only COMPLETED tasks with this exact sourceKey count, so an episode finished on another
        // source can still be selected here. Only the map's keys are used for membership tests, so
        // duplicate tasks for one episode make no difference.
        tasks.filter { task ->
            task.status == DownloadStatus.COMPLETED && task.sourceKey == sourceKey
        }.associateBy { it.episodeIndex }
    }

    // The default selection holds initialEpisodeIndex only if an episode with that index exists.
    // For example, index 5 against episodes 1..4 starts with an empty set. The selection resets
    // whenever episodes or initialEpisodeIndex change.
    var selected by remember(episodes, initialEpisodeIndex) {
        mutableStateOf(episodes.find { it.index == initialEpisodeIndex }?.index?.let { setOf(it) } ?: emptySet())
    }
    // 逐集预估大小，键为集下标。
    var estimates by remember(sourceKey, episodes) { mutableStateOf<Map<Int, DownloadEstimate>>(emptyMap()) }
    // Drives the "estimating" summary text. It has no remember keys, so it is reset explicitly at
    // each exit of the estimate effect.
    var estimating by remember { mutableStateOf(false) }
    // Set for the whole enqueue run. It both short-circuits startDownload and disables the start
    // button.
    var busy by remember { mutableStateOf(false) }
    // Serves two roles: progress text inside the button while busy, and the failure list after a
    // run.
    var message by remember { mutableStateOf<String?>(null) }

    val scope = rememberCoroutineScope()

    // Works through the given indexes in order, normally the sorted list from the button. For each
    // one it finds the episode, resolves playback, builds a request and enqueues it. A missing
    // episode, a throwing or null resolve, a null request or a throwing enqueue each add the
    // episode to the failure list, and the loop moves on to the next episode.
    fun startDownload(downloadable: List<Int>) {
        // Guards against a second tap landing before recomposition disables the button, which
        // would otherwise enqueue the same episodes twice.
        if (busy || downloadable.isEmpty()) return
        busy = true; message = null
        scope.launch {
            val startedTasks = mutableListOf<DownloadTask>()
            val failedEpisodes = mutableListOf<String>()
            for ((index, episodeIndex) in downloadable.withIndex()) {
                // The counter is the position in the list, not the episode index. Episodes [3, 7]
                // show 1/2 and then 2/2.
                message = "正在解析第 ${index + 1}/${downloadable.size} 集…"
                val episode = episodes.find { it.index == episodeIndex }
                if (episode == null) {
                    // This fallback uses the raw index without padding, unlike the chip label's
                    // zero-padded form.
                    failedEpisodes += "第${episodeIndex}集"
                    continue
                }
                // runCatching turns a throwing resolver into null, so one bad episode is recorded
                // as failed instead of aborting the whole run.
                val playback = runCatching { resolvePlayback(episodeIndex) }.getOrNull()
                val request = playback?.let {
                    downloadRequestOf(video, sourceKey, sourceName, episode, it)
                }
                if (request == null) {
                    failedEpisodes += episode.name.ifBlank { "第${episodeIndex}集" }
                    continue
                }
                // A throwing enqueue is also recorded as a failure for this episode only; the
                // tasks already started are kept.
                val task = runCatching { downloads.enqueue(request) }.getOrNull()
                if (task == null) {
                    failedEpisodes += episode.name.ifBlank { "第${episodeIndex}集" }
                    continue
                }
                startedTasks += task
            }
            // Clears busy only after the whole loop, so the button stays disabled for the entire
            // run.
            busy = false
            message = if (failedEpisodes.isEmpty()) null
            else "以下集数没解析出地址：" + failedEpisodes.joinToString("、")
            // onStarted is called once with every task created, even when other episodes failed.
            if (startedTasks.isNotEmpty()) onStarted(startedTasks)
            // The sheet closes only on full success, so any failure list stays visible for the
            // user.
            if (failedEpisodes.isEmpty()) onDismiss()
        }
    }

    // 选集变化时逐集预估大小；单集解析失败 → 该集不预估。
    LaunchedEffect(selected, sourceKey, episodes) {
        // Skips episodes that are already estimated or completed, and takes at most 8. If 10 new
        // episodes are selected at once, only the first 8 are estimated now; the rest wait until
        // the selection or a key changes again.
        val pending = selected
            .filter { it !in estimates && it !in completedEpisodeIndexes }
            .take(MAX_ESTIMATES)
        // A run cancelled by a key change can leave estimating true, so it is cleared here even
        // when there is nothing to do.
        if (pending.isEmpty()) {
            estimating = false
            return@LaunchedEffect
        }
        estimating = true
        // Each change of selection restarts the effect and cancels the previous one. This pause
        // therefore acts as a debounce: quick successive taps resolve nothing until the selection
        // settles.
        delay(220)
        // Runs one episode at a time. Episodes that fail to resolve or build a request are skipped
        // without an entry, so they are tried again on the next run.
        for (index in pending) {
            val ep = episodes.find { it.index == index } ?: continue
            val playback = runCatching { resolvePlayback(index) }.getOrNull() ?: continue
            val request = downloadRequestOf(video, sourceKey, sourceName, ep, playback) ?: continue
            val estimate = downloads.estimate(request)
            // Assigns a new map so Compose sees the state change, and each size appears as soon as
            // its own estimate finishes.
            estimates = estimates + (index to estimate)
        }
        estimating = false
    }

    // A tap on the scrim dismisses the sheet. indication = null hides any ripple on this
    // full-screen layer.
    val scrim = remember { MutableInteractionSource() }
    // The sheet's no-op clickable consumes taps inside the sheet, so they never reach the scrim's
    // onDismiss handler.
    val sheetInteraction = remember { MutableInteractionSource() }

    Box(
        // 半透明遮罩，点击关闭。
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.48f))
            .clickable(interactionSource = scrim, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.TopStart,
    ) {
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clickable(interactionSource = sheetInteraction, indication = null) { },
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            color = Xjk.bg,
            shadowElevation = 12.dp,
        ) {
            // Selected episodes minus completed ones, sorted ascending. For example, {7, 2, 5}
            // with 5 completed gives [2, 7]. This list drives the count, the button state and the
            // start order.
            val selectedDownloadable = selected.filterNot { it in completedEpisodeIndexes }.sorted()
            // Holds only the estimates that have a byte count, so a size smaller than
            // selectedDownloadable means the total is partial.
            val detected = selectedDownloadable.mapNotNull { estimates[it]?.bytes }
            Column(modifier = Modifier.padding(bottom = 14.dp)) {
            // The "download list" entry appears in the header only when onBack is supplied.
            SheetHeader(title = "下载", onDismiss = onDismiss, trailing = {
                if (onBack == null) return@SheetHeader
                Row(
                    modifier = Modifier.clip(RoundedCornerShape(50)).clickable(onClick = onBack)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    XjkIcon(
                        AppIcons.list, null, size = 13.dp, tint = Xjk.textSecondary,
                    )
                    Spacer(Modifier.width(3.dp))
                    Text("下载列表", color = Xjk.textSecondary, fontSize = 12.sp, maxLines = 1)
                    Spacer(Modifier.width(2.dp))
                }
            })
            Column(
                modifier = Modifier.padding(horizontal = 18.dp),
            ) {
                // Joins the non-blank parts with " · ". If both the title and the source name are
                // blank, the line is empty.
                Text(
                    text = listOf(video.title, sourceName).filter(String::isNotBlank).joinToString(" · "),
                    color = Xjk.textSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )

                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "选集",
                        color = Xjk.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f),
                    )
                    // Counts selectedDownloadable, not selected, so completed episodes kept from
                    // an earlier selection are not counted.
                    Text(
                        "已选 ${selectedDownloadable.size} 集",
                        color = Xjk.textTertiary,
                        fontSize = 11.sp,
                    )
                }

                // 集数网格 —— 已下完的集在格内标识，不可重复勾选。
                Spacer(Modifier.height(8.dp))
                if (episodes.isEmpty()) {
                    Text(
                        text = "该线路还没有选集",
                        color = Xjk.textTertiary,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(vertical = 16.dp),
                    )
                } else {
                    // 每行 3 格，按可用宽度等分格宽；高度封顶 300dp，超出后内部滚动。
                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 300.dp),
                    ) {
                        // Three cells per row. With maxWidth 340dp, each cell is (340 − 2×8) / 3 =
                        // 108dp.
                        val columns = 3
                        val spacing = 8.dp
                        // 扣掉格间距后等分。
                        val cellWidth = (maxWidth - spacing * (columns - 1)) / columns
                        // Cells wrap three to a row. Once the grid would exceed 300dp in height,
                        // it scrolls inside its box.
                        FlowRow(
                            modifier = Modifier.verticalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(spacing),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            for (episode in episodes) {
                                val isSelected = episode.index in selected
                                val isCompleted = episode.index in completedEpisodeIndexes
                                // Without a name, the label is zero-padded: index 3 gives 第03集.
                                EpisodeChip(
                                    label = episode.name.ifBlank { "第%02d集".format(episode.index) },
                                    selected = isSelected,
                                    completed = isCompleted,
                                    sizeText = estimates[episode.index]?.bytes?.let(::formatBytes),
                                    width = cellWidth,
                                    onClick = {
                                        selected = when {
                                            // Toggles membership. Completed chips are disabled, so
                                            // this only runs for episodes that are not completed.
                                            isSelected -> selected - episode.index
                                            else -> selected + episode.index
                                        }
                                    },
                                )
                            }
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = when {
                                selectedDownloadable.isEmpty() -> "请选择要下载的集数"
                                estimating -> "正在估算大小…"
                                detected.size == selectedDownloadable.size -> "预计 ${formatBytes(detected.sum())}"
                                detected.isNotEmpty() -> "预计约 ${formatBytes(detected.sum())}（部分）"
                                else -> "大小未知，以实际下载为准"
                            },
                            color = Xjk.textPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        // 网络提示：需要移动网络确认时提示门禁，否则显示说明。
                        val needMobileConfirm = networkMonitor?.downloadGateNow() == DownloadGate.NEED_MOBILE_CONFIRM
                        // The mobile-confirm warning takes priority over the Wi-Fi-only note. With
                        // no networkMonitor, both checks fail and the general HLS note is shown.
                        Text(
                            text = when {
                                needMobileConfirm -> "当前是移动网络，下载会在门禁确认后开始"
                                networkMonitor != null && networkMonitor?.wifiOnlyDownload?.value == true ->
                                    "已开启仅 Wi-Fi 下载，非 Wi-Fi 会暂停"
                                else -> "HLS 会自动选择最高码率；实际大小以服务器为准"
                            },
                            modifier = Modifier.padding(top = 2.dp),
                            color = if (needMobileConfirm) Xjk.gold else Xjk.textTertiary,
                            fontSize = 11.sp,
                        )
                    }
                }

                // 错误信息
                if (message != null) {
                    // Shown whenever message is non-null, including the progress text during a
                    // run.
                    Text(
                        text = message.orEmpty(),
                        modifier = Modifier.padding(top = 8.dp),
                        color = Xjk.error,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                    )
                }

                // Dimmed and not clickable while busy or when nothing can be downloaded. A tap
                // passes the current sorted list to startDownload.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp, bottom = 4.dp)
                        .height(46.dp)
                        .clip(RoundedCornerShape(23.dp))
                        .background(if (busy || selectedDownloadable.isEmpty()) Xjk.brand.copy(alpha = 0.35f) else Xjk.brand)
                        .clickable(
                            enabled = !busy && selectedDownloadable.isNotEmpty(),
                            onClick = {
                                startDownload(selectedDownloadable)
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // While busy, the button shows a spinner with the current progress message, or
                    // 准备中… until the first message is set.
                    if (busy) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = Color.White,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                message ?: "准备中…",
                                color = Xjk.textOnBrand,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    } else {
                        Text(
                            text = if (selectedDownloadable.isEmpty()) "请选择集数" else "开始下载（${selectedDownloadable.size}）",
                            color = Xjk.textOnBrand,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                Text(
                    text = "下载完成后可在「我的下载」离线播放；删除任务会一并删除本地文件。",
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = Xjk.textTertiary,
                    fontSize = 10.sp,
                    lineHeight = 15.sp,
                )
            }
        }
        }
    }
}

/**
 * 单集格子：已完成不可点；已选或已完成时右上角显示 ✓；未选显示预估大小（若有）。
 */
@Composable
private fun EpisodeChip(
    label: String,
    selected: Boolean,
    completed: Boolean,
    sizeText: String?,
    width: Dp,
    onClick: () -> Unit,
) {
    // The background is chosen in order completed, then selected, then default. A completed chip
    // cannot be clicked.
    Box(
        modifier = Modifier.width(width).height(52.dp).clip(RoundedCornerShape(8.dp))
            .background(
                when {
                    completed -> Xjk.surfaceAlt
                    selected -> Xjk.chipSelectedBg
                    else -> Xjk.chipBg
                },
            )
            .clickable(enabled = !completed, onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            label,
            // 最多 2 行，超出省略。
            color = when {
                completed -> Xjk.textTertiary
                selected -> Xjk.chipSelectedText
                else -> Xjk.textPrimary
            },
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 5.dp),
        )
        // 预估大小（未选且非完成、取到了值才显示），贴格底。
        if (!selected && !completed && !sizeText.isNullOrBlank()) {
            Text(
                text = sizeText,
                color = Xjk.textTertiary,
                fontSize = 9.sp,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 3.dp),
            )
        }
        // Shows a check mark: muted for completed episodes, brand-colored for selected ones.
        if (selected || completed) {
            XjkIcon(
                AppIcons.check, null, size = 12.dp, tint = if (completed) Xjk.textTertiary else Xjk.brand,
                modifier = Modifier.align(Alignment.TopEnd).padding(3.dp),
            )
        }
    }
}
