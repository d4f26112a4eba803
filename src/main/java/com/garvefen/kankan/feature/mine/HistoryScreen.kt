/*
 * Shows the watch-history screen. HistoryScreen gets a HistoryViewModel built from
 * container.history, collects its state, and picks a loading view, an empty view or the grouped
 * list. Editing mode, the selected video ids and the clear-confirmation flag all live in that
 * state. The screen's callbacks call view-model methods such as toggleEditing, toggleSelect,
 * selectAll, deleteSelected, requestClear, clearAll and cancelClear. HistoryList splits records
 * into day groups with groupByDay, HistoryRow draws each record, and HistoryEditBar appears only
 * while editing.
 */
package com.garvefen.kankan.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import coil3.compose.AsyncImage
import com.garvefen.kankan.core.domain.WatchRecord
import com.garvefen.kankan.core.image.CoverUri
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.ui.components.EmptyView
import com.garvefen.kankan.ui.components.HDivider
import com.garvefen.kankan.ui.components.LoadingView
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk
import java.util.Calendar

/**
 * 观看历史:按"今天 / 近 7 天 / 更早"分日期组,支持"编辑"多选删除与清空,清空前弹窗确认。
 */
@Composable
fun HistoryScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onOpenDetail: (String) -> Unit,
) {
    // The factory runs only when the current ViewModelStoreOwner has no HistoryViewModel yet, so
    // the same instance survives recomposition and configuration changes.
    val vm: HistoryViewModel = viewModel(factory = viewModelFactory {
        initializer { HistoryViewModel(container.history) }
    })
    // Collection pauses while the lifecycle is below STARTED, so ui holds the last emitted state
    // until the screen is visible again.
    val ui by vm.state.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().background(Xjk.bg)) {
        // 编辑中右侧是"完成",默认是"编辑",无记录时不显示。
        val trailing = when {
            // The empty check comes first, so an empty list shows no button even if the editing
            // flag is still set.
            ui.records.isEmpty() -> null
            ui.editing -> "完成"
            else -> "编辑"
        }
        ScreenTopBar(
            title = "观看历史",
            onBack = onBack,
            subtitle = trailing,
            subtitleColor = if (ui.editing) Xjk.brand else Xjk.textPrimary,
            onSubtitleClick = vm::toggleEditing,
        )
        // weight(1f) gives this box all the height left after the top bar, which keeps the edit
        // bar pinned to the bottom.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when {
                // Loading is checked before emptiness, so the empty message never flashes before
                // the first load finishes.
                ui.loading -> LoadingView()
                ui.records.isEmpty() -> EmptyView("还没有观看记录", emoji = "🕘")
                else -> HistoryList(
                    list = ui.records,
                    editing = ui.editing,
                    selected = ui.selected,
                    onOpen = { entry ->
                        // 编辑模式下点击行切换选中,不打开详情。
                        if (ui.editing) vm.toggleSelect(entry.video.id)
                        else onOpenDetail(entry.video.id)
                    },
                )
            }
        }
        if (ui.editing) {
            // allSelected compares only counts, and the isNotEmpty guard keeps 0 == 0 from showing
            // the bar in the all-selected state.
            HistoryEditBar(
                allSelected = ui.records.isNotEmpty() && ui.selected.size == ui.records.size,
                count = ui.selected.size,
                onSelectAll = vm::selectAll,
                onDelete = vm::deleteSelected,
                onClear = vm::requestClear,
            )
        }
    }
    // The dialog sits outside the Column, so it overlays the whole screen. Back or an outside tap
    // calls cancelClear, just like the cancel button.
    if (ui.confirmClear) {
        AlertDialog(
            onDismissRequest = vm::cancelClear,
            confirmButton = { TextButton(onClick = vm::clearAll) { Text("清空") } },
            dismissButton = { TextButton(onClick = vm::cancelClear) { Text("取消") } },
            containerColor = Xjk.bg,
            title = { Text("清空观看历史", fontWeight = FontWeight.Bold) },
            text = { Text("确定清空全部观看历史吗?清空后不可恢复。") },
        )
    }
}

@Composable
private fun HistoryList(
    list: List<WatchRecord>,
    editing: Boolean,
    selected: Set<String>,
    onOpen: (WatchRecord) -> Unit,
) {
    // Groups are recomputed only when list changes. The current time is read at that moment, so
    // rows do not move between groups at midnight until the list changes again.
    val groups = remember(list) { groupByDay(list) }
    LazyColumn(Modifier.fillMaxSize()) {
        // Every key in a LazyColumn must be unique. Header keys share the key space with video
        // ids, so duplicate video ids in list would make the lazy list throw.
        item(key = "count") {
            Text("共 ${list.size} 条记录",
                Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
                color = Xjk.textSecondary, fontSize = 13.sp)
        }
        // Each group emits a header item followed by its rows, all in one flat lazy list.
        groups.forEach { group ->
            item(key = "group-${group.title}") {
                Text(group.title,
                    Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 8.dp),
                    color = Xjk.textSecondary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
            // Keying rows by video id keeps each row's composition attached to the same record
            // when other rows are deleted.
            items(group.records, key = { it.video.id }) { rec ->
                HistoryRow(rec, editing, rec.video.id in selected, { onOpen(rec) })
            }
        }
        item(key = "bottom") { Spacer(Modifier.height(12.dp)) }
    }
}

/**
 * 单条记录:封面、标题、更新时间与进度条;编辑模式在封面右上角显示选中标记。
 */
@Composable
private fun HistoryRow(rec: WatchRecord, editing: Boolean, selected: Boolean, onClick: () -> Unit) {
    val video = rec.video
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.width(56.dp).height(76.dp).clip(RoundedCornerShape(8.dp)).background(Xjk.surfaceAlt),
        ) {
            AsyncImage(
                model = CoverUri.wrap(video.poster),
                contentDescription = video.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The remark overlay is drawn only for non-blank remarks. The dark gradient strip
            // under the white text keeps it readable on light covers.
            if (video.remark.isNotBlank()) {
                Box(
                    Modifier.fillMaxWidth().align(Alignment.BottomCenter).height(24.dp)
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.68f)))),
                )
                Text(
                    video.remark,
                    Modifier.align(Alignment.BottomStart).padding(start = 4.dp, end = 4.dp, bottom = 3.dp),
                    color = Color.White,
                    fontSize = 9.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Box children stack in declaration order, so the badge is drawn over the cover image.
            if (editing) {
                SelectionBadge(selected, Modifier.align(Alignment.TopEnd).padding(4.dp))
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(video.title, Modifier.weight(1f), color = Xjk.textPrimary, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // The relative time uses no weight, so the title's weight(1f) shrinks and
                // ellipsizes first when space runs out.
                Text(relativeTime(rec.updatedAt), Modifier.padding(start = 8.dp),
                    color = Xjk.textTertiary, fontSize = 11.sp)
            }
            Text(compactProgressLine(rec), Modifier.padding(top = 5.dp),
                color = Xjk.textSecondary, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Spacer(Modifier.height(6.dp))
            Box(Modifier.fillMaxWidth().height(2.dp).clip(RoundedCornerShape(50)).background(Xjk.surfaceAlt)) {
                // fillMaxWidth takes a fraction, so progress is clamped first. For example, 1.3
                // draws a full bar, 0.42 fills 42% of the track, and -0.1 draws nothing.
                Box(Modifier.fillMaxWidth(rec.progress.coerceIn(0f, 1f)).height(2.dp).background(Xjk.progressActive))
            }
        }
    }
}

/** 编辑模式下行的多选标记。 */
@Composable
private fun SelectionBadge(selected: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier.size(20.dp).clip(CircleShape).background(
            if (selected) Xjk.brand else Color.Black.copy(alpha = 0.25f),
        ),
        contentAlignment = Alignment.Center,
    ) {
        // The selected state shows a check on the brand-coloured disc. The unselected state shows
        // a near-white dot inside a faint dark ring.
        if (selected) {
            XjkIcon(AppIcons.check, contentDescription = "已选中", tint = Color.White, size = 14.dp)
        } else {
            Box(Modifier.size(14.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.9f)))
        }
    }
}

/** 编辑模式底栏:全选 · 清空 · 删除(n)。 */
@Composable
private fun HistoryEditBar(
    allSelected: Boolean,
    count: Int,
    onSelectAll: () -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().background(Xjk.bg)) {
        HDivider()
        Row(
            Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onSelectAll) {
                Text(if (allSelected) "取消全选" else "全选", color = Xjk.textPrimary)
            }
            Spacer(Modifier.weight(1f))
            // Clear stays enabled whatever the selection, because here it calls requestClear,
            // which only raises the confirmation dialog.
            TextButton(onClick = onClear) { Text("清空", color = Color(0xFFE0553A)) }
            // Delete is disabled with nothing selected, and the label carries the count, for
            // example "删除(3)".
            TextButton(onClick = onDelete, enabled = count > 0) {
                Text(if (count > 0) "删除($count)" else "删除")
            }
        }
    }
}

/** 紧凑进度行:"第N集 · " 加上进度描述。 */
private fun compactProgressLine(rec: WatchRecord): String {
    // The episode number comes from formatEpisodeNumber(episodeIndex) and is followed by
    // progressLine's text.
    return "第${formatEpisodeNumber(rec.episodeIndex)}集 · ${progressLine(rec)}"
}

/** "看到 位置",有剩余时长描述时附在后面。 */
private fun progressLine(rec: WatchRecord): String {
    val seen = "看到 ${formatClock(rec.positionMs)}"
    val remaining = formatRemaining(rec.positionMs, rec.durationMs)
    // When formatRemaining returns null, only the watched position is shown.
    return if (remaining != null) "$seen · $remaining" else seen
}

// 按"今天 / 近 7 天 / 更早"分日期组。
private fun groupByDay(
    items: List<WatchRecord>,
    now: Long = System.currentTimeMillis(),
): List<HistoryGroup> {
    // Calendar uses the default time zone. Zeroing the time fields gives local midnight of the day
    // containing now.
    val cal = Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val startOfToday = cal.timeInMillis
    // The start is six days before today's midnight, so "近 7 天" spans the six previous calendar
    // days. For example, if now is Friday 15:00, startOfWeek is the previous Saturday 00:00.
    val startOfWeek = startOfToday - 6 * 24 * 60 * 60 * 1000L
    val today = ArrayList<WatchRecord>()
    val week = ArrayList<WatchRecord>()
    val older = ArrayList<WatchRecord>()
    // The first matching branch wins, so a timestamp later than now still lands in today. Each
    // group keeps the input order.
    for (rec in items) when {
        rec.updatedAt >= startOfToday -> today += rec
        rec.updatedAt >= startOfWeek -> week += rec
        else -> older += rec
    }
    // Empty groups are skipped, so no header appears without rows. The three fixed titles keep the
    // header keys unique.
    return buildList {
        if (today.isNotEmpty()) add(HistoryGroup("今天", today))
        if (week.isNotEmpty()) add(HistoryGroup("近 7 天", week))
        if (older.isNotEmpty()) add(HistoryGroup("更早", older))
    }
}
