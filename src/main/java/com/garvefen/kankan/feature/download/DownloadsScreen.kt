/*
 * Shows every download task, grouped per film under three status sections, and turns taps into
 * DownloadRepository calls. Tasks flow from the repository's tasks state through status filters
 * and groupByFilm into FilmGroupBlock and TaskRow; screen state such as expanded group keys,
 * selection mode, selected ids and pending dialogs lives in remembered MutableState, which the
 * small callback classes write directly. Every resume request passes requestResume, which checks
 * the download gate and, when mobile data needs confirming, parks the tasks in pendingResume until
 * the dialog grants it. Dialogs are composed after the main column and shown only while their flag
 * or pending value is set.
 */
package com.garvefen.kankan.feature.download

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.garvefen.kankan.core.domain.AppSettings
import com.garvefen.kankan.core.domain.MAX_DOWNLOAD_CONCURRENT
import com.garvefen.kankan.core.domain.MIN_DOWNLOAD_CONCURRENT
import com.garvefen.kankan.core.domain.SettingsRepository
import com.garvefen.kankan.core.download.DownloadRepository
import com.garvefen.kankan.core.download.DownloadStatus
import com.garvefen.kankan.core.download.DownloadTask
import com.garvefen.kankan.core.image.CoverUri
import com.garvefen.kankan.core.net.DownloadGate
import com.garvefen.kankan.core.net.NetworkMonitor
import com.garvefen.kankan.feature.mine.ScreenTopBar
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk
import kotlinx.coroutines.launch

/** Toggles one id: removes it when present, adds it otherwise. */
internal fun Set<String>.toggle(id: String): Set<String> = if (id in this) this - id else this + id

/** Removes all of [ids] when every one is present, otherwise adds them all. */
internal fun Set<String>.toggleAll(ids: Collection<String>): Set<String> =
    if (ids.isNotEmpty() && containsAll(ids)) this - ids.toSet() else this + ids

/**
 * Splits tasks into films by vodId, in the order each film first appears; [section] prefixes the
 * group key so the same film in two lists expands on its own.
 */
internal fun groupByFilm(tasks: List<DownloadTask>, section: String): List<DownloadFilmGroup> =
    tasks.groupBy { it.vodId }.map { (vodId, list) ->
        val first = list.first()
        // Title and poster come from the film's first task in input order, while episodes are
        // sorted by episodeIndex; e.g. tasks A2, B1, A1 in section running give running|A holding
        // A1, A2, then running|B, since groupBy keeps first-appearance order.
        DownloadFilmGroup("$section|$vodId", vodId, first.videoTitle, first.poster, list.sortedBy { it.episodeIndex })
    }

/**
 * 下载管理：按「下载中 / 已完成 / 失败·已取消」三组按影片归组，可展开、多选、暂停 / 继续 / 重试 / 取消 / 删除，
 * 清除失败任务、全部取消、设置同时下载数；仅 Wi-Fi 下载且在移动网络时，继续前先确认本次使用流量。
 */
@Composable
fun DownloadsScreen(
    downloads: DownloadRepository,
    network: NetworkMonitor,
    settings: SettingsRepository,
    onBack: () -> Unit,
    onOpenTask: (DownloadTask) -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Each new task list recomposes the screen and recomputes the three section lists below.
    val tasks by downloads.tasks.collectAsState()
    // The flow is remembered per monitor so recomposition does not resubscribe, and
    // downloadGateNow seeds the first frame with the current gate.
    val gate by remember(network) { network.observeDownloadGate() }.collectAsState(network.downloadGateNow())
    // Default AppSettings are used until the repository emits, so the subtitle can briefly show
    // the default concurrency.
    val appSettings by settings.settings.collectAsState(AppSettings())
    // Used only for the concurrency write; it is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // These four stay MutableState objects rather than delegates because the callback classes
    // receive and write them; expanded holds group keys, not vod ids.
    val expanded = remember { mutableStateOf(emptySet<String>()) }
    val selecting = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
    // A non-null task here opens the single-delete dialog.
    val pendingRemove = remember { mutableStateOf<DownloadTask?>(null) }
    // Non-null while the mobile-data dialog is open; an empty list stands for "resume all".
    var pendingResume by remember { mutableStateOf<List<DownloadTask>?>(null) }
    // Each flag shows one confirmation or picker dialog below while true.
    var confirmCancelAll by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    var confirmRemoveSelected by remember { mutableStateOf(false) }
    var pickConcurrency by remember { mutableStateOf(false) }

    // Adds to the current selection instead of replacing it, so long-pressing a second film keeps
    // the first film's tasks selected.
    val enterSelection: (Collection<String>) -> Unit = { ids ->
        selecting.value = true
        selectedIds.value = selectedIds.value + ids
    }
    val exitSelection = {
        selecting.value = false
        selectedIds.value = emptySet()
    }
    // Failed and cancelled tasks start over; paused ones carry on where they stopped.
    val resumeNow: (List<DownloadTask>) -> Unit = { list ->
        if (list.isEmpty()) downloads.resumeAll()
        list.forEach { t -> if (t.status.isTerminal) downloads.retry(t.id) else downloads.resume(t.id) }
    }
    // The gate is read when the click happens; with NEED_MOBILE_CONFIRM nothing starts yet and the
    // list, empty meaning all, waits for the dialog.
    val requestResume: (List<DownloadTask>) -> Unit = { list ->
        if (gate == DownloadGate.NEED_MOBILE_CONFIRM) pendingResume = list else resumeNow(list)
    }
    val requestResumeOne: (DownloadTask) -> Unit = { requestResume(listOf(it)) }

    // Active and paused tasks share the first section; a task whose status fits none of the three
    // filters is listed nowhere, yet it still counts for the empty-screen check and for
    // select-all.
    val running = remember(tasks) { groupByFilm(tasks.filter { it.isActive || it.isPaused }, "running") }
    val done = remember(tasks) { groupByFilm(tasks.filter { it.status == DownloadStatus.COMPLETED }, "done") }
    // Failed and cancelled tasks form one section, which is exactly what the clear action empties.
    val failed = remember(tasks) {
        groupByFilm(tasks.filter { it.status == DownloadStatus.FAILED || it.status == DownloadStatus.CANCELED }, "failed")
    }

    Column(Modifier.fillMaxSize().background(Xjk.bg)) {
        // While selecting, both back and the subtitle only leave selection mode; otherwise the
        // subtitle opens the concurrency picker.
        ScreenTopBar(
            title = "我的下载",
            onBack = { if (selecting.value) exitSelection() else onBack() },
            subtitle = if (selecting.value) "完成" else "同时 ${appSettings.downloadConcurrent} 个",
            onSubtitleClick = { if (selecting.value) exitSelection() else pickConcurrency = true },
        )
        // Only NEED_MOBILE_CONFIRM and NEED_WIFI get a button; any other blocked gate shows the
        // message alone, so the settings branch of onAction runs only for NEED_WIFI, while the
        // mobile case opens the resume dialog with an empty list meaning resume all.
        if (gate != DownloadGate.ALLOWED) {
            GateBar(
                message = network.gateMessage(gate),
                action = when (gate) {
                    DownloadGate.NEED_MOBILE_CONFIRM -> "继续下载"
                    DownloadGate.NEED_WIFI -> "设置"
                    else -> null
                },
                onAction = { if (gate == DownloadGate.NEED_MOBILE_CONFIRM) pendingResume = emptyList() else onOpenSettings() },
            )
        }
        // Bulk actions are hidden during selection and when there are no tasks.
        if (tasks.isNotEmpty() && !selecting.value) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Pausing needs no network check, so it calls the repository directly, unlike the
                // start-all button beside it.
                TextButton(onClick = downloads::pauseAll) { Text("全部暂停", color = Xjk.textPrimary) }
                TextButton(onClick = { requestResume(emptyList()) }) { Text("全部开始", color = Xjk.textPrimary) }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { confirmCancelAll = true }) { Text("全部取消", color = Xjk.textSecondary) }
                // Enabled only while the failed section has at least one film.
                TextButton(onClick = { confirmClear = true }, enabled = failed.isNotEmpty()) { Text("清除") }
            }
        }
        // The weight keeps the list between the top rows and the selection bar, which is composed
        // after it.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (tasks.isEmpty()) {
                Text("还没有下载任务", Modifier.align(Alignment.Center), color = Xjk.textTertiary, fontSize = 14.sp)
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // The three sections differ only in their title and groups.
                    fun section(title: String, groups: List<DownloadFilmGroup>) {
                        if (groups.isNotEmpty()) item(key = "h-$title") { SectionTitle(title) }
                        items(groups, key = { it.key }) { group ->
                            FilmGroupBlock(
                                group = group,
                                isExpanded = group.key in expanded.value,
                                selecting = selecting.value,
                                selectedIds = selectedIds.value,
                                onToggle = remember(group) { ToggleGroupExpanded(group, expanded) },
                                onLongPress = remember(group) { EnterGroupSelection(enterSelection, group, expanded) },
                                onSelect = remember(group) { ToggleGroupSelection(group, selectedIds) },
                                downloads = downloads,
                                openTask = onOpenTask,
                                onPick = EnterTaskSelection(enterSelection),
                                onDeselect = ToggleTaskSelection(selectedIds),
                                onResume = requestResumeOne,
                                onRemove = RequestRemove(pendingRemove),
                            )
                        }
                    }
                    // Section order on screen: running, completed, then failed or cancelled.
                    section("下载中", running)
                    section("已完成", done)
                    section("失败 / 已取消", failed)
                    item(key = "bottom") { Spacer(Modifier.height(16.dp)) }
                }
            }
        }
        if (selecting.value) {
            // Acts only on the selected tasks that still exist.
            val chosen = tasks.filter { it.id in selectedIds.value }
            Row(
                Modifier.fillMaxWidth().background(Xjk.surface).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Compares against every task id, not only listed ones; e.g. with three tasks of
                // which two are selected it adds the third, and with all three selected it clears
                // them.
                TextButton(onClick = { selectedIds.value = selectedIds.value.toggleAll(tasks.map { it.id }) }) {
                    // The label flips once chosen covers all tasks; with no tasks it stays on
                    // select all.
                    Text(if (tasks.isNotEmpty() && chosen.size == tasks.size) "取消全选" else "全选", color = Xjk.textPrimary)
                }
                Spacer(Modifier.weight(1f))
                // Only active tasks are paused; paused, finished or failed picks are left alone.
                TextButton(onClick = { chosen.filter { it.isActive }.forEach { downloads.pause(it.id) } }, enabled = chosen.isNotEmpty()) {
                    Text("暂停")
                }
                // Paused, failed and cancelled picks qualify; the list is never empty when sent,
                // so resumeNow resumes or retries each one instead of calling resumeAll.
                val resumable = chosen.filter { !it.isActive && it.status != DownloadStatus.COMPLETED }
                TextButton(onClick = { requestResume(resumable) }, enabled = resumable.isNotEmpty()) {
                    Text("继续")
                }
                TextButton(onClick = { confirmRemoveSelected = true }, enabled = chosen.isNotEmpty()) {
                    // The count uses chosen, so ids of tasks that are gone are not counted.
                    Text(if (chosen.isNotEmpty()) "删除(${chosen.size})" else "删除", color = Xjk.error)
                }
            }
        }
    }

    // The one-time mobile grant is requested before resumeNow runs; dismissing drops the request
    // and starts nothing.
    pendingResume?.let { list ->
        AlertDialog(
            onDismissRequest = { pendingResume = null },
            confirmButton = {
                TextButton(onClick = {
                    network.grantMobileDownloadOnce()
                    resumeNow(list)
                    pendingResume = null
                }, content = DownloadsScreenTexts.`lambda$1847464945`)
            },
            dismissButton = { TextButton(onClick = { pendingResume = null }, content = DownloadsScreenTexts.`lambda$711520499`) },
            containerColor = Xjk.bg,
            title = DownloadsScreenTexts.`lambda$424723960`,
            text = DownloadsScreenTexts.`lambda$_143248263`,
        )
    }
    // Cancels every task only after confirmation; dismissing changes nothing.
    if (confirmCancelAll) {
        AlertDialog(
            onDismissRequest = { confirmCancelAll = false },
            confirmButton = {
                TextButton(onClick = { downloads.cancelAll(); confirmCancelAll = false }, content = DownloadsScreenTexts.`lambda$_2069118246`)
            },
            dismissButton = { TextButton(onClick = { confirmCancelAll = false }, content = DownloadsScreenTexts.`lambda$1504929628`) },
            containerColor = Xjk.bg,
            title = DownloadsScreenTexts.`lambda$771362593`,
            text = DownloadsScreenTexts.`lambda$410902882`,
        )
    }
    // The task was captured when its trash button was pressed; confirming removes it by id.
    pendingRemove.value?.let { task ->
        AlertDialog(
            onDismissRequest = { pendingRemove.value = null },
            confirmButton = {
                TextButton(onClick = { downloads.remove(task.id); pendingRemove.value = null }, content = DownloadsScreenTexts.`lambda$1242855673`)
            },
            dismissButton = { TextButton(onClick = { pendingRemove.value = null }, content = DownloadsScreenTexts.`lambda$521936251`) },
            containerColor = Xjk.bg,
            title = DownloadsScreenTexts.`lambda$_211630784`,
            text = DownloadsScreenTexts.`lambda$_1555083872`,
        )
    }
    // Removes every id in selectedIds, including ids whose tasks are no longer listed, then leaves
    // selection mode; it reuses the single-delete title and text.
    if (confirmRemoveSelected) {
        AlertDialog(
            onDismissRequest = { confirmRemoveSelected = false },
            confirmButton = {
                TextButton(onClick = {
                    selectedIds.value.forEach(downloads::remove)
                    confirmRemoveSelected = false
                    exitSelection()
                }, content = DownloadsScreenTexts.`lambda$259862296`)
            },
            dismissButton = { TextButton(onClick = { confirmRemoveSelected = false }, content = DownloadsScreenTexts.`lambda$_461057126`) },
            containerColor = Xjk.bg,
            title = DownloadsScreenTexts.`lambda$_211630784`,
            text = DownloadsScreenTexts.`lambda$_1555083872`,
        )
    }
    // Works from the failed groups of the composition that built this button, not from a fresh
    // repository query.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = {
                    // Removes only failed and cancelled tasks, as the dialog says; completed ones stay.
                    failed.flatMap { it.tasks }.forEach { downloads.remove(it.id) }
                    confirmClear = false
                }, content = DownloadsScreenTexts.`lambda$_723131081`)
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }, content = DownloadsScreenTexts.`lambda$_1444050503`) },
            containerColor = Xjk.bg,
            title = DownloadsScreenTexts.`lambda$2117349758`,
            text = DownloadsScreenTexts.`lambda$1756890047`,
        )
    }
    // Lists every count from MIN_DOWNLOAD_CONCURRENT to MAX_DOWNLOAD_CONCURRENT inclusive and
    // highlights the current one; there is no confirm button, a tap both closes and saves.
    if (pickConcurrency) {
        AlertDialog(
            onDismissRequest = { pickConcurrency = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { pickConcurrency = false }, content = DownloadsScreenTexts.`lambda$_1706124458`) },
            containerColor = Xjk.bg,
            title = DownloadsScreenTexts.`lambda$1134356381`,
            text = {
                Column {
                    (MIN_DOWNLOAD_CONCURRENT..MAX_DOWNLOAD_CONCURRENT).forEach { n ->
                        Text(
                            "$n 个",
                            Modifier.fillMaxWidth().clickable {
                                // The dialog closes before the write starts; the subtitle updates
                                // once settings emits the new value.
                                pickConcurrency = false
                                scope.launch { updateDownloadConcurrency(settings, n) }
                            }.padding(vertical = 8.dp),
                            color = if (n == appSettings.downloadConcurrent) Xjk.brand else Xjk.textPrimary,
                            fontSize = 15.sp,
                        )
                    }
                }
            },
        )
    }
}

/** 网络提示条：仅 Wi-Fi / 离线 / 移动网络待确认时显示。 */
@Composable
private fun GateBar(message: String, action: String?, onAction: () -> Unit) {
    // The rounded background is drawn inside the outer padding, and the start padding then insets
    // the text from its edge.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .background(Xjk.surfaceAlt, RoundedCornerShape(10.dp)).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Taking the leftover width pushes the optional button to the end.
        Text(message, Modifier.weight(1f), color = Xjk.textSecondary, fontSize = 12.sp)
        if (action != null) TextButton(onClick = onAction) { Text(action, color = Xjk.brand, fontSize = 13.sp) }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp),
        color = Xjk.textSecondary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
}

/**
 * 一部影片的下载组：封面、标题、汇总行与总进度；点击展开各集（多选时切换整组选中），长按进入多选。
 * 展开后每集一行：暂停 / 继续 / 重试、取消、删除；可播放的一集点击进入本地播放。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FilmGroupBlock(
    group: DownloadFilmGroup,
    isExpanded: Boolean,
    selecting: Boolean,
    selectedIds: Set<String>,
    onToggle: () -> Unit,
    onLongPress: () -> Unit,
    onSelect: () -> Unit,
    downloads: DownloadRepository,
    openTask: (DownloadTask) -> Unit,
    onPick: (DownloadTask) -> Unit,
    onDeselect: (DownloadTask) -> Unit,
    onResume: (DownloadTask) -> Unit,
    onRemove: (DownloadTask) -> Unit,
) {
    // An empty group never counts as selected, since all on an empty list would be true.
    val groupSelected = group.tasks.isNotEmpty() && group.tasks.all { it.id in selectedIds }
    Column(Modifier.fillMaxWidth()) {
        // In selection mode a tap toggles the whole film; otherwise it expands or collapses it,
        // and a long press always selects the film's tasks and expands it.
        Row(
            Modifier.fillMaxWidth()
                .combinedClickable(onClick = if (selecting) onSelect else onToggle, onLongClick = onLongPress)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (selecting) {
                SelectMark(groupSelected)
                Spacer(Modifier.width(10.dp))
            }
            Box(Modifier.width(52.dp).height(72.dp).clip(RoundedCornerShape(8.dp)).background(Xjk.surfaceAlt)) {
                AsyncImage(
                    model = CoverUri.wrap(group.poster),
                    contentDescription = group.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // A blank title falls back to the vod id.
                Text(group.title.ifBlank { group.vodId }, color = Xjk.textPrimary, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${group.episodeCount} 集 · ${group.summaryLine}", Modifier.padding(top = 4.dp),
                    color = Xjk.textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                ProgressLine(group.progress, Modifier.padding(top = 6.dp))
            }
            XjkIcon(if (isExpanded) AppIcons.chevronUp else AppIcons.chevronDown, null,
                Modifier.padding(start = 8.dp), tint = Xjk.textTertiary, size = 18.dp)
        }
        if (isExpanded) {
            group.tasks.forEach { task ->
                // A growing download can be played too, as soon as the repository can serve it.
                val playable = task.isPlayable || downloads.localPlaybackSpecNow(task.id) != null
                TaskRow(
                    task = task,
                    selecting = selecting,
                    selected = task.id in selectedIds,
                    onClick = { if (selecting) onDeselect(task) else if (playable) openTask(task) },
                    onLongClick = { onPick(task) },
                    onPause = { downloads.pause(task.id) },
                    onCancel = { downloads.cancel(task.id) },
                    onResume = { onResume(task) },
                    onRemove = { onRemove(task) },
                )
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TaskRow(
    task: DownloadTask,
    selecting: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onPause: () -> Unit,
    onCancel: () -> Unit,
    onResume: () -> Unit,
    onRemove: () -> Unit,
) {
    // The 40dp start padding indents episodes under their film header.
    Row(
        Modifier.fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(start = 40.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selecting) {
            SelectMark(selected)
            Spacer(Modifier.width(10.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(task.displayEpisodeName, color = Xjk.textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank parts are dropped so the joined line has no empty segments; e.g. parts "A",
            // "", "C" give "A · C".
            val detail = listOf(task.statusText, formatTaskProgress(task), formatEta(task)).filter { it.isNotBlank() }
            Text(detail.joinToString(" · "), Modifier.padding(top = 3.dp), color = Xjk.textSecondary, fontSize = 11.sp, maxLines = 1)
            // Completed episodes show no bar; their size appears on the right instead.
            if (task.status != DownloadStatus.COMPLETED) ProgressLine(task.progress, Modifier.padding(top = 5.dp))
        }
        // In selection mode the row shows only the mark and texts, no actions.
        if (!selecting) {
            // Order matters: active wins over paused, and any status that is neither active,
            // paused nor completed gets retry, which resumeNow sends to retry for terminal
            // statuses and to resume otherwise.
            when {
                task.isActive -> TextButton(onClick = onPause) { Text("暂停", fontSize = 13.sp) }
                task.isPaused -> TextButton(onClick = onResume) { Text("继续", fontSize = 13.sp) }
                task.status == DownloadStatus.COMPLETED -> Text(taskSizeText(task), color = Xjk.textTertiary, fontSize = 12.sp)
                else -> TextButton(onClick = onResume) { Text("重试", fontSize = 13.sp) }
            }
            // Cancel is offered only while the task is active or paused.
            if (task.isActive || task.isPaused) {
                TextButton(onClick = onCancel) { Text("取消", color = Xjk.textSecondary, fontSize = 13.sp) }
            }
            // On this screen onRemove only records the task for the confirm dialog rather than
            // deleting at once.
            Box(Modifier.size(36.dp).clip(CircleShape).clickable(onClick = onRemove), contentAlignment = Alignment.Center) {
                XjkIcon(AppIcons.trash, "删除", tint = Xjk.textTertiary, size = 18.dp)
            }
        }
    }
}

@Composable
private fun ProgressLine(progress: Float, modifier: Modifier = Modifier) {
    // Out-of-range progress is clamped, e.g. 1.4 fills the bar and -0.2 leaves it empty.
    Box(modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(50)).background(Xjk.surfaceAlt)) {
        Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(3.dp).background(Xjk.progressActive))
    }
}

@Composable
private fun SelectMark(selected: Boolean) {
    // Unselected marks are a translucent dark circle; selected ones fill with the brand color and
    // carry a check.
    Box(
        Modifier.size(20.dp).clip(CircleShape).background(if (selected) Xjk.brand else Color.Black.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) XjkIcon(AppIcons.check, "已选中", tint = Color.White, size = 14.dp)
    }
}
