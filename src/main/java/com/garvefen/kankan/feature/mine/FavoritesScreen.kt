/*
 * Shows the user's favorites as a three-column grid of covers, driven by a FavoritesViewModel
 * built from container.favorites whose state is read here. A tap on a cell either opens the detail
 * route or toggles that video's selection, depending on the editing flag, and a long press calls
 * beginEdit with the cell's id. While editing, a bottom bar offers select-all and a remove button.
 * Whenever state.pendingRemove is non-null, a dialog asks to confirm removing that one record.
 * Every change goes through a view model call; the composables only read state.
 */
package com.garvefen.kankan.feature.mine

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.image.CoverUri
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.ui.components.EmptyView
import com.garvefen.kankan.ui.components.HDivider
import com.garvefen.kankan.ui.components.LoadingView
import com.garvefen.kankan.ui.components.ScorePill
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk

/**
 * 我的收藏:3 列网格,编辑态可多选移除。
 */
@Composable
fun FavoritesScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onOpenDetail: (String) -> Unit,
) {
    // The initializer lambda runs only when no instance exists yet for this ViewModelStoreOwner;
    // after that the same view model is returned across recompositions and configuration changes.
    val vm: FavoritesViewModel = viewModel {
        FavoritesViewModel(container.favorites)
    }
    // Collection pauses while the lifecycle is below STARTED, and each new state value triggers
    // recomposition of everything that reads it.
    val state by vm.state.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize().background(Xjk.bg)) {
        ScreenTopBar(
            title = "我的收藏",
            onBack = onBack,
            subtitle = when {
                // A null subtitle hides the top bar's action when there is nothing to edit;
                // otherwise the label names the next action: "完成" leaves editing and "编辑" enters
                // it, both through toggleEditing.
                state.items.isEmpty() -> null
                state.editing -> "完成"
                else -> "编辑"
            },
            subtitleColor = if (state.editing) Xjk.brand else Xjk.textPrimary,
            onSubtitleClick = { vm.toggleEditing() },
        )

        // weight(1f) gives the grid only the height left after the top bar and the optional edit
        // bar, so the edit bar stays pinned at the bottom.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The loading check comes first, so a loading state with an empty list shows the
            // spinner, not the empty view.
            when {
                state.loading -> LoadingView()
                state.items.isEmpty() -> EmptyView("还没有收藏", emoji = "🐣")
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Keying by video id keeps each cell's identity stable when items are removed;
                    // the grid requires these keys to be unique within state.items.
                    items(state.items, key = { it.video.id }) { rec ->
                        FavoriteCell(
                            video = rec.video,
                            editing = state.editing,
                            selected = rec.video.id in state.selected,
                            onClick = {
                                if (state.editing) vm.toggleSelect(rec.video.id)
                                else onOpenDetail(rec.video.id)
                            },
                            onLongClick = { vm.beginEdit(rec.video.id) },
                        )
                    }
                }
            }
        }

        // allSelected compares counts, so 5 items with 5 selected ids shows "取消全选" and 5 items
        // with 3 selected shows "全选".
        if (state.editing && state.items.isNotEmpty()) {
            FavoritesEditBar(
                allSelected = state.selected.size == state.items.size,
                selectedCount = state.selected.size,
                onSelectAll = { vm.selectAll() },
                onDelete = { vm.deleteSelected() },
            )
        }
    }

    // The dialog sits outside the Column so it overlays the whole screen. It stays up while
    // pendingRemove is non-null, and tapping outside it goes through cancelRemove like the cancel
    // button.
    state.pendingRemove?.let { rec ->
        AlertDialog(
            onDismissRequest = { vm.cancelRemove() },
            confirmButton = {
                TextButton(onClick = { vm.confirmRemove() }) { Text("移除", color = Xjk.textPrimary) }
            },
            dismissButton = {
                TextButton(onClick = { vm.cancelRemove() }) { Text("取消") }
            },
            title = { Text("移除收藏", color = Xjk.textPrimary) },
            text = { Text("确定把《${rec.video.title}》从收藏里移除吗？", color = Xjk.textSecondary) },
            containerColor = Xjk.bg,
        )
    }
}

/** 网格单元:封面 3:4 + 底部备注渐变 + 右上评分角标 + 标题。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FavoriteCell(
    video: Video,
    editing: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // combinedClickable covers the whole cell, title included, so a tap or long press anywhere on
    // it counts; this API needs the ExperimentalFoundationApi opt-in.
    Column(
        Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick),
    ) {
        // Height is derived from the column width, so a 90dp-wide cell is 120dp tall. clip comes
        // before background and the child image, so the rounded corners also cut the cover.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(3f / 4f)
                .clip(RoundedCornerShape(8.dp))
                .background(Xjk.surfaceAlt),
        ) {
            // Crop fills the 3:4 box and cuts off whatever overflows the cover's own aspect ratio.
            AsyncImage(
                model = CoverUri.wrap(video.poster),
                contentDescription = video.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )

            // 底部备注(底部渐变遮罩 + 白字,单行截断)
            if (video.remark.isNotBlank()) {
                // A 40dp gradient from transparent to 70% black keeps the white remark text
                // readable over light covers.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .height(40.dp)
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)),
                            ),
                        ),
                )
                // Declared after the gradient box, so it draws on top of it.
                Text(
                    video.remark,
                    color = Color.White,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 6.dp, end = 6.dp, bottom = 5.dp),
                )
            }

            // 右上评分角标(>0 才显示)
            if ((video.score ?: 0.0) > 0.0) {
                // The guard above treats a null score as 0.0, so this non-null assertion is only
                // reached when score is present and positive.
                ScorePill(
                    score = video.score!!,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(5.dp),
                )
            }

            // 编辑态左上选择勾
            if (editing) {
                // The selection mark appears only in editing mode, in the cover's top-left corner.
                Box(
                    Modifier.align(Alignment.TopStart).padding(6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Selected cells get a brand-colored circle with a check; unselected ones get
                    // a translucent black circle.
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .clip(CircleShape)
                            .background(if (selected) Xjk.brand else Color.Black.copy(alpha = 0.28f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (selected) {
                            XjkIcon(
                                AppIcons.check,
                                contentDescription = "已选中",
                                tint = Color.White,
                                size = 14.dp,
                            )
                        } else {
                            // A 14dp near-white dot inside the 20dp circle leaves a 3dp dark ring,
                            // since (20 − 14) / 2 = 3.
                            Box(
                                Modifier.size(14.dp).clip(CircleShape)
                                    .background(Color.White.copy(alpha = 0.9f)),
                            )
                        }
                    }
                }
            }
        }
        // Long titles are cut to one line with an ellipsis, so every cell keeps the same height.
        Text(
            text = video.title,
            color = Xjk.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/**
 * The bottom bar shown while editing. Both select-all labels call the same onSelectAll, so the
 * view model decides whether that selects or clears.
 */
@Composable
private fun FavoritesEditBar(
    allSelected: Boolean,
    selectedCount: Int,
    onSelectAll: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().background(Xjk.bg)) {
        HDivider()
        Row(
            modifier = Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onSelectAll) {
                Text(if (allSelected) "取消全选" else "全选", color = Xjk.textPrimary)
            }
            Spacer(Modifier.weight(1f))
            // Disabled with an empty selection, so this button never calls deleteSelected with
            // nothing chosen; with 3 selected the label reads "移除(3)".
            TextButton(onClick = onDelete, enabled = selectedCount > 0) {
                Text(if (selectedCount > 0) "移除($selectedCount)" else "移除")
            }
        }
    }
}
