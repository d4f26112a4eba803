/*
 * Builds the home screen from one HomeUiState: a top bar, the category tabs, and below them either
 * the decorated layout of carousels, continue-watching and sections, or a filtered, paged grid for
 * the selected category. The ViewModel is created once per owner from the container's vod and
 * history sources, and its state is collected with lifecycle awareness. State flows down as plain
 * values; user actions go back through small wrapper objects built around vm, while navigation
 * callbacks go straight to the caller. Each layout sits in its own pull-to-refresh box with its
 * own refreshing flag and refresh action.
 */
package com.garvefen.kankan.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvefen.kankan.core.domain.ContinueWatching
import com.garvefen.kankan.core.domain.FilterGroup
import com.garvefen.kankan.core.domain.HomeSection
import com.garvefen.kankan.core.domain.SectionStyle
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.ui.components.EmptyView
import com.garvefen.kankan.ui.components.ErrorView
import com.garvefen.kankan.ui.components.LoadingView
import com.garvefen.kankan.ui.components.PosterCell
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.runtime.snapshotFlow

/**
 * 首页：顶部搜索条 + 分类 Tab；装饰分类显示轮播、继续观看与分区，其他分类显示筛选 + 分页宫格。
 */
@Composable
fun HomeScreen(
    container: AppContainer,
    onSearch: () -> Unit,
    onOpenRanking: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenDetail: (String) -> Unit,
    onPlay: (String, String, Int) -> Unit,
) {
    // The factory runs only when the owner has no HomeViewModel yet, so later recompositions reuse
    // the same instance and its state.
    val vm: HomeViewModel = viewModel(
        factory = viewModelFactory {
            initializer { HomeViewModel(container.vod, container.history) }
        }
    )
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value.
    val state by vm.state.collectAsStateWithLifecycle()

    Column(modifier = Modifier.fillMaxSize().background(Xjk.bg).statusBarsPadding()) {
        HomeTopBar(onSearch = onSearch, onOpenRanking = onOpenRanking, onOpenHistory = onOpenHistory)
        HomeTabs(state = state, onSelect = SelectTabReference(vm))
        // isDecorated picks the layout; the two branches never share refresh state.
        if (state.isDecorated) {
            PullToRefreshBox(
                isRefreshing = state.homeRefreshing,
                onRefresh = RefreshHomeReference(vm),
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                // Loading and error take the area only while there are no sections yet.
                when {
                    // A reload over existing sections keeps them on screen, with only the pull
                    // indicator showing progress.
                    state.homeLoading && state.sections.isEmpty() -> LoadingView()
                    // The !! holds because this branch is taken only when homeError is non-null;
                    // an error while sections exist falls through to the content.
                    state.homeError != null && state.sections.isEmpty() ->
                        ErrorView(message = state.homeError!!, onRetry = RetryHomeReference(vm))
                    else -> DecoratedContent(state, onOpenDetail, onPlay)
                }
            }
        } else {
            PullToRefreshBox(
                isRefreshing = state.categoryRefreshing,
                onRefresh = RefreshCategoryReference(vm),
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                CategoryContent(
                    state = state,
                    onSelectFilter = SelectFilterReference(vm),
                    onLoadMore = LoadMoreReference(vm),
                    onRetry = RetryCategoryReference(vm),
                    onOpenDetail = onOpenDetail,
                )
            }
        }
    }
}

@Composable
private fun HomeTopBar(onSearch: () -> Unit, onOpenRanking: () -> Unit, onOpenHistory: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A clickable row styled as a search field, not an input; tapping anywhere on it opens
        // search.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(36.dp)
                .clip(RoundedCornerShape(50))
                .background(Xjk.searchBar)
                .clickable(onClick = onSearch)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            XjkIcon(AppIcons.search, null, tint = Xjk.textTertiary, size = 16.dp)
            Spacer(Modifier.width(6.dp))
            Text(text = "搜索影片、演员", color = Xjk.textTertiary, fontSize = 14.sp, maxLines = 1)
        }
        Spacer(Modifier.width(12.dp))
        Box(Modifier.clickable(onClick = onOpenHistory).padding(4.dp)) {
            XjkIcon(AppIcons.history, "观看历史", tint = Xjk.textPrimary, size = 22.dp)
        }
        Spacer(Modifier.width(8.dp))
        Box(Modifier.clickable(onClick = onOpenRanking).padding(4.dp)) {
            XjkIcon(AppIcons.tabRanking, "排行榜", tint = Xjk.textPrimary, size = 22.dp)
        }
    }
}

@Composable
private fun HomeTabs(state: HomeUiState, onSelect: (Int) -> Unit) {
    // The spacer keeps the content in place until the categories arrive.
    if (state.categories.isEmpty()) {
        Spacer(Modifier.height(44.dp))
        return
    }
    LazyRow(
        modifier = Modifier.fillMaxWidth().height(44.dp),
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tabs are addressed by position: the selected one is the index equal to selectedIndex,
        // and a tap reports that index.
        items(state.categories.size) { index ->
            val selected = index == state.selectedIndex
            Text(
                text = state.categories[index].title,
                color = if (selected) Xjk.textPrimary else Xjk.textTabUnselected,
                fontSize = if (selected) 19.sp else 16.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.clickable { onSelect(index) },
            )
        }
    }
}

/** 装饰分类：轮播 → 继续观看 → 各分区。 */
@Composable
private fun DecoratedContent(
    state: HomeUiState,
    onOpenDetail: (String) -> Unit,
    onPlay: (String, String, Int) -> Unit,
) {
    // Items appear as carousel, continue watching, then sections, 16dp apart; empty parts take no
    // slot.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (state.carousels.isNotEmpty()) {
            item(key = "carousel") {
                // The carousel link carries the video id; an item without one opens nothing.
                val carousel = CarouselRowItemContent(state.carousels) { c -> c.link.takeIf { it.isNotBlank() }?.let(onOpenDetail) }
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Carousel items are keyed by their id, which Compose requires to be unique
                    // within the list.
                    items(state.carousels.size, key = { state.carousels[it].id }) { index -> carousel.content(this, index) }
                }
            }
        }
        if (state.continueWatching.isNotEmpty()) {
            item(key = "continue") {
                // Built on each composition of this item from the current list and onPlay.
                val row = ContinueWatchingItem(state.continueWatching, onPlay)
                Column {
                    SectionTitle("继续观看")
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // No keys here, so items are tracked by position.
                        items(state.continueWatching.size) { index -> row.Item(this, index) }
                    }
                }
            }
        }
        val decorated = DecoratedContentItem(state.sections, onOpenDetail)
        // The section- prefix keeps section keys apart from the fixed carousel and continue keys,
        // since keys in one LazyColumn must be unique.
        items(state.sections.size, key = { "section-" + state.sections[it].id }) { index -> decorated.Item(this, index) }
    }
}

@Composable
private fun SectionTitle(title: String, moreText: String = "") {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = Xjk.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // A blank moreText hides the trailing label.
        if (moreText.isNotBlank()) Text(moreText, color = Xjk.textSecondary, fontSize = 13.sp)
    }
}

/**
 * 一个首页分区：宫格样式按 3 列排 maxRow 行；单行样式按 cardStyle 取卡片宽与比例
 * （4：240dp 16:9，5：160dp 1.6，其他 98dp 竖海报）。
 */
@Composable
fun HomeSectionBlock(section: HomeSection, onOpenDetail: (String) -> Unit) {
    // An empty section draws nothing, not even its title.
    if (section.items.isEmpty()) return
    Column(Modifier.fillMaxWidth()) {
        // The more text shows only for expandable sections.
        SectionTitle(section.title, if (section.expandable) section.moreText else "")
        if (section.style == SectionStyle.GRID) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // At most maxRow rows of three; e.g. 8 items with maxRow 2 keep 6 and give two
                // full rows, while 5 items give rows of 3 and 2 plus one filler.
                section.items.take(section.maxRow * 3).chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEach { video ->
                            PosterCell(video = video, modifier = Modifier.weight(1f), onClick = HomeSectionGridOpen(onOpenDetail, video))
                        }
                        // Empty cells keep the last row's posters the same width as the full rows.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        } else {
            // A ratio of 0 means no aspectRatio is passed, so PosterCell uses its own default for
            // the 98dp posters.
            val (width, ratio) = when (section.cardStyle) {
                4 -> 240.dp to 16f / 9f
                5 -> 160.dp to 1.6f
                else -> 98.dp to 0f
            }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keyed by video id, which keeps each card's state with its video when the list
                // shifts.
                items(section.items, key = { it.id }) { video ->
                    if (ratio > 0f) {
                        PosterCell(video = video, modifier = Modifier.width(width), aspectRatio = ratio, onClick = HomeSectionWideCardOpen(onOpenDetail, video))
                    } else {
                        PosterCell(video = video, modifier = Modifier.width(width), onClick = HomeSectionPosterRowOpen(onOpenDetail, video))
                    }
                }
            }
        }
    }
}

/** 非装饰分类：筛选行 + 分页宫格，滑到末尾前两项时加载下一页。 */
@Composable
private fun CategoryContent(
    state: HomeUiState,
    onSelectFilter: (String, String) -> Unit,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    onOpenDetail: (String) -> Unit,
) {
    // Loading and error take the whole area only while no videos are loaded; otherwise the grid
    // stays with its current results.
    when {
        state.categoryLoading && state.videos.isEmpty() -> { LoadingView(); return }
        state.categoryError != null && state.videos.isEmpty() -> { ErrorView(message = state.categoryError, onRetry = onRetry); return }
    }
    // Falls back to 3 columns without a current category and never goes below 1; e.g. columnCount
    // 0 gives 1.
    val columns = state.currentCategory?.columnCount?.coerceAtLeast(1) ?: 3
    val gridState = rememberLazyGridState()
    // Keyed on state, so the collector restarts with each new state and always works against the
    // current filters and videos.
    LaunchedEffect(gridState, state) {
        // The filter rows come first in the grid, so they are taken off to give a video index.
        snapshotFlow { (gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) - state.filters.size }
            .distinctUntilChanged()
            .collect(CategoryGridLoadMore<Int>(state, onLoadMore))
    }
    val cell = CategoryGridItemContent(state.videos, onOpenDetail)
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        state = gridState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each filter group takes a full line above the videos, which is why the filter count is
        // the offset used above; the highlighted option is looked up by group name.
        items(state.filters.size, span = { GridItemSpan(maxLineSpan) }) { index ->
            FilterRow(state.filters[index], state.selectedFilters[state.filters[index].name], onSelectFilter)
        }
        // The empty notice sits below the filters, so they can still be changed when a filter
        // returns nothing.
        if (state.videos.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { EmptyView(message = "暂无内容") }
        }
        // Keys use the v- prefix and the video id, keeping each cell's state with its video across
        // page loads.
        items(state.videos.size, key = { "v-" + state.videos[it].id }) { index -> cell.content(this, index) }
        // Shown while the next page loads, as one full-width line after the last video.
        if (state.loadingMore) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text("加载中…", color = Xjk.textTertiary, fontSize = 13.sp, modifier = Modifier.padding(12.dp))
            }
        }
    }
}

@Composable
private fun FilterRow(group: FilterGroup, selected: String?, onSelect: (String, String) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The key joins value and text, so two options with the same value but different labels
        // remain separate items.
        items(group.options, key = { it.value + "|" + it.text }) { option ->
            val on = option.value == selected
            Text(
                text = option.text,
                color = if (on) Xjk.chipSelectedText else Xjk.textSecondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (on) Xjk.chipSelectedBg else Color.Transparent)
                    .clickable { onSelect(group.name, option.value) }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
    }
}

/** 继续观看卡的集数文案：有集名用集名，否则「第N集」。 */
internal fun episodeLabel(cw: ContinueWatching): String =
    cw.episodeName.ifBlank { "第${cw.episodeIndex}集" }
