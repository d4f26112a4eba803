/*
 * Builds the TV favorites page on top of a FavoritesViewModel created from container.favorites. It
 * collects the view model's state in a lifecycle-aware way and renders a header, then a loading
 * indicator, an empty state or a lazy list of record rows. Removing a favorite takes two steps: a
 * row's action calls requestRemove, and while state.pendingRemove is non-null a confirm dialog
 * routes to confirmRemove or cancelRemove. Once loading ends with items present, focus moves to
 * the first row.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.feature.mine.FavoritesViewModel
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.TvConfirmDialog
import com.garvefen.kankan.tv.ui.TvDimens
import com.garvefen.kankan.tv.ui.TvLoading
import com.garvefen.kankan.tv.ui.TvPageHeader
import com.garvefen.kankan.ui.icons.AppIcons

import kotlinx.coroutines.delay

/**
 * 收藏页：
 *  - 每行可"取消收藏"，弹窗确认后移除
 *  - 每行附带收藏的相对时间"收藏于 …"
 *  - 副标题显示总数 + 排序
 */
@Composable
fun TvFavoritesScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onOpenVideo: (videoId: String) -> Unit
) {
    // The factory runs only when no FavoritesViewModel exists yet for this owner, so
    // recompositions reuse the same instance and its state.
    val vm: FavoritesViewModel = viewModel(
        factory = viewModelFactory {
            initializer { FavoritesViewModel(container.favorites) }
        }
    )
    val state by vm.state.collectAsStateWithLifecycle()
    // Remembered so the same requester survives recomposition; it is attached only to the row at
    // index 0.
    val firstItemFocus = remember { FocusRequester() }

    // 加载完成且有收藏时，把焦点送到列表第一行。
    LaunchedEffect(state.loading, state.items.isEmpty()) {
        if (state.loading || state.items.isEmpty()) return@LaunchedEffect
        // The short delay gives the LazyColumn time to compose the first row and attach the
        // requester. runCatching absorbs a failed requestFocus, such as when the row is not
        // attached yet, so a missed focus does not crash the screen.
        delay(150)
        runCatching { firstItemFocus.requestFocus() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TvColors.bg)
    ) {
        TvPageHeader(
            title = "我的收藏",
            subtitle = if (state.items.isEmpty()) null else "共 ${state.items.size} 部 · 按收藏时间排序",
            onBack = onBack
        )
        // weight(1f) gives the body all the height left under the header.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Loading is checked first, so an empty list that is still loading shows the spinner
            // rather than the empty-state message.
            when {
                state.loading -> TvLoading()
                state.items.isEmpty() -> TvLibraryEmptyState(
                    text = "还没有收藏，在播放页按「收藏」就能存到这里",
                    onBack = onBack
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = TvDimens.screenPadding,
                        top = 8.dp,
                        end = TvDimens.screenPadding,
                        bottom = 40.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Rows are keyed by video id so each row keeps its identity and focus when an
                    // item is removed. LazyColumn requires these keys to be unique.
                    itemsIndexed(
                        items = state.items,
                        key = { _, r -> r.video.id }
                    ) { idx, record ->
                        TvRecordRow(
                            title = record.video.title,
                            poster = record.video.poster,
                            subtitle = favoriteSubtitle(record.video.remark, record.updatedAt),
                            actionIcon = AppIcons.favoriteOutline,
                            actionDescription = "取消收藏",
                            onOpen = { onOpenVideo(record.video.id) },
                            onAction = { vm.requestRemove(record) },
                            focusRequester = if (idx == 0) firstItemFocus else null
                        )
                    }
                }
            }
        }
    }
    // The dialog sits outside the Column and appears whenever the view model holds a pending
    // removal target.
    state.pendingRemove?.let { target ->
        TvConfirmDialog(
            title = "取消收藏",
            message = "确定把《${target.video.title}》从收藏里移除吗？之后仍可以在播放页重新收藏。",
            confirmText = "取消收藏",
            dismissText = "留着",
            onConfirm = vm::confirmRemove,
            onDismiss = vm::cancelRemove
        )
    }
}

/**
 * With remark "HD", the result is "HD · 收藏于 " followed by the relative time. A blank remark leaves
 * only the time part.
 */
private fun favoriteSubtitle(remark: String, timestamp: Long): String {
    val time = "收藏于 ${tvRelativeTime(timestamp)}"
    if (remark.isBlank()) return time
    return "$remark · $time"
}
