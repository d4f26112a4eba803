/*
 * Shows the TV ranking page from a RankingViewModel's state: category chips on top, and below them
 * a body that picks a loading, error, empty or list view. Chip clicks go to vm.select, the error
 * view's retry goes to vm.retry, and a row click passes that item's video id to onOpenVideo. A
 * single FocusRequester is created here and given only to the first list row, so the focus effect
 * can target it once rows are on screen.
 */
package com.garvefen.kankan.tv.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.garvefen.kankan.core.domain.Category
import com.garvefen.kankan.core.domain.RankingItem
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.feature.ranking.RankingViewModel
import com.garvefen.kankan.tv.ui.TvChip
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.TvDimens
import com.garvefen.kankan.tv.ui.TvEmpty
import com.garvefen.kankan.tv.ui.TvError
import com.garvefen.kankan.tv.ui.TvLoading
import com.garvefen.kankan.tv.ui.TvPageHeader

/** TV 排行榜：顶部分类 tab、下方名次列表，首行可获得 D-pad 焦点。 */
@Composable
fun TvRankingScreen(container: AppContainer, onOpenVideo: (String) -> Unit) {
    // The fixed key returns the same ViewModel from the current store on recomposition; the
    // factory runs only when no instance exists under that key.
    val vm: RankingViewModel = viewModel(
        key = "tv-ranking",
        factory = viewModelFactory {
            initializer { RankingViewModel(container.vod) }
        },
    )
    // Collection runs only while the lifecycle is at least STARTED, so the state stops updating in
    // the background.
    val state by vm.state.collectAsStateWithLifecycle()
    // 进入时把焦点落到首项；请求成功后不再抢占焦点。
    val firstFocus = remember { FocusRequester() }
    var focusClaimed by remember { mutableStateOf(false) }
    // The keys restart the effect whenever the tab, the row count or the loading flag changes, so
    // a later load still gets a focus attempt until one succeeds.
    LaunchedEffect(state.selectedIndex, state.items.size, state.loading) {
        // While loading or empty, no row holds firstFocus, so there is nothing to focus; once
        // focusClaimed is true the effect never requests again and leaves the user's focus alone.
        if (focusClaimed || state.loading || state.items.isEmpty()) return@LaunchedEffect
        focusClaimed = requestTvFocus(firstFocus)
    }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(TvColors.bg)
                .padding(horizontal = TvDimens.screenPadding, vertical = 24.dp),
    ) {
        TvPageHeader(title = "排行榜", subtitle = "分类热度榜 · 每日更新")
        RankingTabs(state.categories, state.selectedIndex, vm::select)
        Spacer(Modifier.height(16.dp))
        // weight(1f) gives this box the height left over after the header, tabs and spacer.
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            // Loading and error views appear only when there are no items, so old rows stay
            // visible during a reload or after a failed refresh; for example, loading with 20
            // items falls through to the list branch.
            when {
                state.loading && state.items.isEmpty() -> TvLoading(modifier = Modifier.align(Alignment.Center))
                state.error != null && state.items.isEmpty() ->
                    TvError(state.error!!, vm::retry, Modifier.align(Alignment.Center))
                state.items.isEmpty() -> TvEmpty("榜单正在统计，稍后再来看看", Modifier.align(Alignment.Center))
                else -> RankingList(state.items, onOpen = { onOpenVideo(it.video.id) }, firstFocus = firstFocus)
            }
        }
    }
}

@Composable
private fun RankingTabs(categories: List<Category>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    // With no categories the tab row is left out entirely.
    if (categories.isEmpty()) return
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // A chip is highlighted only when its index equals selectedIndex, so an out-of-range index
        // highlights none.
        items(categories.size) { i ->
            TvChip(label = categories[i].title, selected = selectedIndex == i, onClick = { onSelect(i) })
        }
    }
}

@Composable
private fun RankingList(
    items: List<RankingItem>,
    onOpen: (RankingItem) -> Unit,
    firstFocus: FocusRequester,
) {
    // This scroll position lasts only while the list is composed; switching to another branch and
    // back starts at the top again.
    val listState = rememberLazyListState()
    // 防御上游重复 video.id（LazyColumn 出现重复 key 会崩溃）。
    val safeItems = remember(items) { items.distinctBy { it.video.id } }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // distinctBy keeps the first occurrence, so ids a, b, a give rows a, b; index 0 is then
        // the first distinct item, and only that row gets firstFocus.
        itemsIndexed(safeItems, key = { _, item -> item.video.id }) { index, item ->
            TvRankingRow(
                item = item,
                onClick = { onOpen(item) },
                requester = if (index == 0) firstFocus else null,
            )
        }
    }
}
