/*
 * Shows one video category on a TV screen: a filter bar of up to four option rows above a
 * five-column poster grid that loads more items as the user scrolls. The screen reads a
 * HomeViewModel's state flow and sends each user action (tab, filter, retry, load more) back to
 * that model, so the UI itself holds only focus and scroll state. When the category list arrives,
 * the matching tab is selected. After the first videos appear, the first card is asked for focus
 * until that request succeeds. The grid drops duplicate ids before layout, and its footer shows
 * progress, an end-of-list message or a manual load button.
 */
package com.garvefen.kankan.tv.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvefen.kankan.core.domain.FilterGroup
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.feature.home.HomeViewModel
import com.garvefen.kankan.tv.ui.TvButton
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.TvDimens
import com.garvefen.kankan.tv.ui.TvEmpty
import com.garvefen.kankan.tv.ui.TvError
import com.garvefen.kankan.tv.ui.TvLoading
import com.garvefen.kankan.tv.ui.TvChip
import com.garvefen.kankan.tv.ui.TvPosterCard
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 分类浏览页：顶部筛选条 + 5 列海报网格。
 *
 * 数据层复用 HomeViewModel，把传入的分类映射到对应的 Tab。
 */
@Composable
fun TvCategoryScreen(
    container: AppContainer,
    categoryId: Int,
    onOpenVideo: (String) -> Unit,
) {
    // The explicit key gives this screen its own HomeViewModel instance in the current
    // ViewModelStoreOwner, instead of sharing the one stored under the class's default key.
    val vm: HomeViewModel = viewModel(
        key = "tv-category",
        factory = viewModelFactory { initializer { HomeViewModel(container.vod, container.history) } },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val categories = state.categories

    // The effect is keyed on the category list too, so an id that comes in before the list has
    // loaded is applied once the list appears. An id that matches no category gives -1 and leaves
    // the current tab unchanged.
    LaunchedEffect(categoryId, categories) {
        val tabIndex = state.categories.indexOfFirst { it.id == categoryId }
        if (tabIndex >= 0) vm.selectTab(tabIndex)
    }
    val firstCardFocus = remember { FocusRequester() }
    var requestedInitialFocus by remember { mutableStateOf(false) }
    val totalCount = state.categoryTotal

    // This reruns whenever the item count or the loading flag changes, but the remembered flag
    // stops further requests once one reports success. While loading, or with no cards, there is
    // no first card to focus yet.
    LaunchedEffect(categoryId, state.videos.size, state.categoryLoading) {
        if (requestedInitialFocus || state.categoryLoading || state.videos.isEmpty()) return@LaunchedEffect
        requestedInitialFocus = requestTvFocus(firstCardFocus)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(TvColors.bg)
            .padding(start = TvDimens.screenPadding, top = 16.dp, end = TvDimens.screenPadding, bottom = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With filters, the total count is drawn inside the filter bar. Without them it gets its
        // own right-aligned row. With neither, nothing is shown above the grid.
        if (state.filters.isNotEmpty()) {
            FilterBar(
                filters = state.filters,
                selected = state.selectedFilters,
                onSelect = vm::selectFilter,
                totalCount = totalCount,
            )
            Spacer(Modifier.height(8.dp))
        } else if (totalCount != null) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                Text("共 $totalCount 部", color = TvColors.textTertiary, fontSize = 14.sp, maxLines = 1)
            }
        }

        val categoryError = state.categoryError
        // Order matters here. The spinner and the error replace the grid only while the list is
        // empty, so once cards exist, a later error or reload leaves them on screen.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when {
                state.categoryLoading && state.videos.isEmpty() -> TvLoading(modifier = Modifier.align(Alignment.Center))
                categoryError != null && state.videos.isEmpty() -> TvError(
                    categoryError, onRetry = vm::retryCategory, modifier = Modifier.align(Alignment.Center),
                )
                state.videos.isEmpty() -> TvEmpty("这个筛选条件下还没有内容", modifier = Modifier.align(Alignment.Center))
                else -> CategoryGrid(
                    items = state.videos,
                    loadingMore = state.loadingMore,
                    hasMore = state.hasMore,
                    onOpenVideo = onOpenVideo,
                    onLoadMore = vm::loadMore,
                    firstCardFocus = firstCardFocus,
                )
            }
        }
    }
}

@Composable
private fun FilterBar(
    filters: List<FilterGroup>,
    selected: Map<String, String>,
    onSelect: (name: String, value: String) -> Unit,
    totalCount: Int?,
) {
    // At most four groups are shown. For example, groups A, B, 排序, C put the count on row 2, while
    // groups A and B put it on row 1, the last row. FilterBar is only called with a non-empty
    // list, so lastIndex is never -1 here.
    val visibleFilters = filters.take(4)
    // 总数显示在“排序”行，没有该行时显示在最后一行
    val countRowIndex =
        visibleFilters.indexOfFirst { it.name == "排序" }.takeIf { it >= 0 } ?: visibleFilters.lastIndex
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        visibleFilters.forEachIndexed { index, group ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(group.name, color = TvColors.textTertiary, fontSize = 14.sp, maxLines = 1, modifier = Modifier.width(44.dp))
                LazyRow(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The key includes the option's position, so two options with the same value
                    // in one group still get distinct keys. A chip is active when the selected map
                    // holds exactly its value under its group's name. A group with no entry shows
                    // no active chip.
                    itemsIndexed(
                        group.options,
                        key = { optionIndex, option -> "${group.name}:$optionIndex:${option.value}" },
                    ) { _, opt ->
                        val active = selected[group.name] == opt.value
                        TvFilterChip(
                            label = opt.text,
                            active = active,
                            onClick = { onSelect(group.name, opt.value) },
                        )
                    }
                }
                // The count is drawn only on the row chosen above, so it appears once.
                if (index == countRowIndex && totalCount != null) {
                    Text("共 $totalCount 部", color = TvColors.textTertiary, fontSize = 14.sp, maxLines = 1, modifier = Modifier.padding(start = 12.dp))
                }
            }
        }
    }
}

@Composable
private fun CategoryGrid(
    items: List<Video>,
    loadingMore: Boolean,
    hasMore: Boolean,
    onOpenVideo: (String) -> Unit,
    onLoadMore: () -> Unit,
    firstCardFocus: FocusRequester,
) {
    val gridState = rememberLazyGridState()
    // Lazy grid keys must be unique, so repeated ids are dropped and the first occurrence is kept.
    // The paging threshold uses this filtered size so that it matches the grid's indices.
    val uniqueItems = remember(items) { items.distinctBy { it.id } }
    // rememberUpdatedState lets the long-running collector below read the current count and
    // callback without restarting when they change.
    val latestItemCount by rememberUpdatedState(uniqueItems.size)
    val latestOnLoadMore by rememberUpdatedState(onLoadMore)
    // 最后可见项到达列表末尾时加载更多
    LaunchedEffect(gridState) {
        // This emits the index of the last visible grid item, or -1 when nothing is laid out. The
        // footer sits at index uniqueItems.size, so with 20 cards a request fires when index 19 or
        // 20 becomes the last visible one. distinctUntilChanged prevents repeat calls while that
        // index stays the same.
        snapshotFlow {
            gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        }.distinctUntilChanged().collect { lastVisibleIndex ->
            if (lastVisibleIndex >= 0 && lastVisibleIndex >= latestItemCount - 1) {
                latestOnLoadMore()
            }
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // 每行 5 个
        val cellWidth = (maxWidth - 16.dp * 4 - 8.dp) / 5f
        LazyVerticalGrid(
            columns = GridCells.Fixed(5),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(
                start = 4.dp, top = 4.dp, end = 4.dp, bottom = 28.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Only the first card receives the shared FocusRequester, which is what the screen's
            // initial focus request targets.
            itemsIndexed(uniqueItems, key = { _, video -> video.id }) { index, video ->
                VideoPosterItem(
                    item = video,
                    onClick = onOpenVideo,
                    cellWidth = cellWidth,
                    focusRequester = if (index == 0) firstCardFocus else null,
                )
            }
            // 底部加载/边界提示，跨满整行
            item(span = { GridItemSpan(maxLineSpan) }) {
                Box(Modifier.fillMaxWidth().height(72.dp), contentAlignment = Alignment.Center) {
                    // The spinner is checked first, so it shows during a load even when hasMore is
                    // already false.
                    when {
                        loadingMore -> TvLoading()
                        !hasMore -> Text("没有更多了", color = TvColors.textTertiary, fontSize = 16.sp)
                        // After a failed page load the last visible index no longer changes, so
                        // the footer asks for the next page itself.
                        else -> TvButton(text = "继续向下加载", onClick = onLoadMore)
                    }
                }
            }
        }
    }
}

/** 筛选片。 */
@Composable
private fun TvFilterChip(label: String, active: Boolean, onClick: () -> Unit) {
    TvChip(label, active, onClick, Modifier, true)
}

/** 网格中的海报格；点击只回传视频 id。 */
@Composable
private fun VideoPosterItem(item: Video, onClick: (String) -> Unit, cellWidth: Dp, focusRequester: FocusRequester?) {
    val video = item
    // Keyed on onClick and video, so the lambda is rebuilt only when either changes.
    val onOpen = remember(onClick, video) { { onClick(video.id) } }
    TvPosterCard(
        video = video,
        onClick = onOpen,
        width = cellWidth,
        focusRequester = focusRequester,
    )
}
