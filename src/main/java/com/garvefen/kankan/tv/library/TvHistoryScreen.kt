/*
 * Renders the TV watch-history page from a HistoryViewModel built on container.history: the
 * collected state drives the header, a loading/empty/list body and two confirmation dialogs.
 * Clearing everything goes through the view model, where requestClear raises confirmClear and the
 * dialog answers with clearAll or cancelClear. Deleting one record bypasses the view model: the
 * chosen record is held in local pendingDelete and, on confirm, removed straight from
 * container.history in a coroutine. Once loading ends with records present, focus moves to the
 * first row.
 */
package com.garvefen.kankan.tv.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvefen.kankan.core.domain.WatchRecord
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.feature.mine.HistoryViewModel
import com.garvefen.kankan.tv.ui.TvButton
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.TvConfirmDialog
import com.garvefen.kankan.tv.ui.TvDimens
import com.garvefen.kankan.tv.ui.TvLoading
import com.garvefen.kankan.tv.ui.TvPageHeader
import com.garvefen.kankan.ui.icons.AppIcons
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 电视端「观看历史」整页。数据复用 [HistoryViewModel]：
 *   * 清空全部、删除单条均带确认弹窗。
 * 加载完成且有记录时聚焦首条，遥控器可直接方向键浏览。
 */
@Composable
fun TvHistoryScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onOpenVideo: (videoId: String) -> Unit,
) {
    // The factory only runs when no HistoryViewModel is already stored for this owner, so the
    // existing instance and its state survive recomposition.
    val vm: HistoryViewModel = viewModel(
        factory = viewModelFactory { initializer { HistoryViewModel(container.history) } },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // 待删除的单条观看记录：弹确认弹窗定夺
    var pendingDelete by remember { mutableStateOf<WatchRecord?>(null) }
    val firstRowFocus = remember { FocusRequester() }
    // loading 或是否有记录变化时重新判断：加载结束且有记录才聚焦首条
    val hasItems = state.records.isNotEmpty()
    // Keyed on loading and hasItems, so the effect restarts, cancelling any pending delay,
    // whenever either flips; changes in record count alone do not re-focus.
    LaunchedEffect(state.loading, hasItems) {
        if (!state.loading && hasItems) {
            // Gives the LazyColumn a moment to compose the first row so firstRowFocus is attached
            // before focus is requested.
            delay(150)
            // requestFocus throws if the requester is not attached to any node yet; the failure is
            // swallowed and focus stays where it was.
            runCatching { firstRowFocus.requestFocus() }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TvColors.bg),
    ) {
        // The subtitle is null for an empty list, so the header shows no count rather than "共 0
        // 条".
        TvPageHeader(
            title = "观看历史",
            subtitle = state.records
                .takeIf { it.isNotEmpty() }
                ?.let { "共 ${it.size} 条 · 按最近观看排序" },
            onBack = onBack,
            trailing = {
                if (state.records.isNotEmpty()) {
                    TvButton(text = "清空", onClick = vm::requestClear)
                }
            },
        )

        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            when {
                // Loading wins over an empty list, so the empty state appears only after the first
                // load finishes.
                state.loading -> TvLoading()
                state.records.isEmpty() -> TvLibraryEmptyState(
                    text = "还没有观看记录，去首页挑一部吧",
                    onBack = onBack,
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = TvDimens.screenPadding,
                        top = 8.dp,
                        end = TvDimens.screenPadding,
                        bottom = 40.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys are video ids, so each video may appear at most once in records; only
                    // index 0 receives the focus requester.
                    itemsIndexed(state.records, key = { _, r -> r.video.id }) { index, record ->
                        TvRecordRow(
                            title = record.video.title,
                            poster = record.video.poster,
                            subtitle = historySubtitle(record),
                            progress = record.progress,
                            actionIcon = AppIcons.trash,
                            actionDescription = "删除这条记录",
                            onOpen = { onOpenVideo(record.video.id) },
                            onAction = { pendingDelete = record },
                            focusRequester = if (index == 0) firstRowFocus else null,
                        )
                    }
                }
            }
        }
    }

    if (state.confirmClear) {
        TvConfirmDialog(
            title = "清空观看历史",
            message = "清空后无法恢复，确定要删除全部 ${state.records.size} 条观看记录吗？",
            confirmText = "清空",
            dismissText = "取消",
            onConfirm = vm::clearAll,
            onDismiss = vm::cancelClear,
        )
    }

    // pendingDelete is cleared before launching, so the dialog closes at once; the row stays
    // visible until vm.state drops the record, and a failing remove leaves it in place silently.
    pendingDelete?.let { record ->
        TvConfirmDialog(
            title = "删除观看记录",
            message = "从观看历史中删除《${record.video.title}》？之后不会再从这条记录续播。",
            confirmText = "删除",
            dismissText = "取消",
            onConfirm = {
                pendingDelete = null
                scope.launch { runCatching { container.history.remove(record.video.id) } }
            },
            onDismiss = { pendingDelete = null },
        )
    }
}

/** 历史行的副标题：集数 · 看到的位置 · 剩余分钟 · 相对时间，拼一行省垂直空间 */
private fun historySubtitle(record: WatchRecord): String = buildList {
    (record.episodeName?.takeIf { it.isNotBlank() } ?: if (record.episodeIndex > 0) "第 ${record.episodeIndex} 集" else null)
        ?.let(::add)
    if (record.positionMs > 0) add("看到 ${tvFormatClock(record.positionMs)}")
    if (record.durationMs > 0) {
        // Remaining time is rounded up to whole minutes: duration 1,500,000 ms, position 1,400,000
        // ms gives (100,000 + 59,999) / 60,000 = 2, "剩 2 分钟"; a position at or past the duration
        // clamps to 0 and yields 0.
        val remainingMin = ((record.durationMs - record.positionMs).coerceAtLeast(0) + 59_999) / 60_000
        // Only a position at or beyond the duration reaches "已看完"; even 1 ms left rounds up to 1
        // minute.
        add(if (remainingMin <= 0) "已看完" else "剩 $remainingMin 分钟")
    }
    // The relative time is always appended, so the subtitle is never empty even when no other
    // parts apply.
    add(tvRelativeTime(record.updatedAt))
}.joinToString(" · ")
