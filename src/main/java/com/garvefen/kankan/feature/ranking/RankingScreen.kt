/*
 * Renders a ranked video list under a row of category tabs. RankingScreen gets a RankingViewModel
 * built from container.vod, collects its state, and passes that state with the view model's
 * select, refresh and retry methods to RankingContent, which holds no state of its own. Tab taps
 * send the tab index to select, pull-to-refresh calls refresh, and the error view's button calls
 * retry; results come back only through the collected state. Row taps send the video id out
 * through onOpenDetail for the caller to handle.
 */
package com.garvefen.kankan.feature.ranking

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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.garvefen.kankan.core.domain.Category
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.ui.components.EmptyView
import com.garvefen.kankan.ui.components.ErrorView
import com.garvefen.kankan.ui.components.LoadingView
import com.garvefen.kankan.ui.components.RankRow
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk

@Composable
fun RankingScreen(container: AppContainer, onOpenDetail: (String) -> Unit) {
    // The factory runs only when no RankingViewModel exists yet for the current
    // ViewModelStoreOwner, so on later recompositions the existing instance is returned and the
    // container passed then is not used.
    val vm: RankingViewModel = viewModel(
        factory = viewModelFactory {
            initializer { RankingViewModel(container.vod) }
        }
    )
    // Collection pauses while the lifecycle is below STARTED, so state updates arriving in the
    // background are not collected until the screen is visible again.
    val state by vm.state.collectAsStateWithLifecycle()

    RankingContent(
        state = state,
        onSelect = vm::select,
        onRefresh = vm::refresh,
        onRetry = vm::retry,
        onOpenDetail = onOpenDetail
    )
}

@Composable
private fun RankingContent(
    state: RankingUiState,
    onSelect: (Int) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onOpenDetail: (String) -> Unit
) {
    // Children are drawn in order, so the flat background, then the gradient, then the content
    // column stack from bottom to top.
    Box(modifier = Modifier.fillMaxSize().background(Xjk.rankingBg)) {
        // The 150dp gradient fades into rankingBg, so its lower edge blends into the page behind
        // the tabs and subtitle.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .background(
                    Brush.verticalGradient(listOf(Xjk.mintTop.copy(alpha = 0.85f), Xjk.mintFade, Xjk.rankingBg))
                )
        )

        // Only the content column is inset for the status bar, so the gradient still reaches the
        // top edge of the screen.
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            RankingTabs(categories = state.categories, selectedIndex = state.selectedIndex, onSelect = onSelect)
            RankingSubtitle()
            // weight(1f) gives the refresh box all the height left after the tabs and subtitle, so
            // only the list scrolls.
            PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = onRefresh,
                modifier = Modifier.weight(1f).fillMaxWidth()
            ) {
                // Branch order matters: loading and error replace the list only while it is empty.
                // With items present, a reload or a failed refresh keeps the old list on screen.
                // For example, loading=true with ten items falls through to the LazyColumn.
                when {
                    state.loading && state.items.isEmpty() -> LoadingView()
                    state.error != null && state.items.isEmpty() -> ErrorView(message = state.error, onRetry = onRetry)
                    state.items.isEmpty() -> EmptyView(message = "榜单正在整理中")
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keys combine id and rank, such as "abc-3", so one video listed at two
                        // ranks still gets two keys; Compose needs every key in the list to be
                        // distinct.
                        itemsIndexed(state.items, key = { _, item -> item.video.id + "-" + item.rank }) { _, item ->
                            RankRow(item = item, onClick = { onOpenDetail(item.video.id) })
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun RankingTabs(
    categories: List<Category>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit
) {
    // The 48dp Spacer matches the tab row's height, so the subtitle and list do not jump when
    // categories first arrive.
    if (categories.isEmpty()) {
        Spacer(Modifier.height(48.dp))
        return
    }
    LazyRow(
        modifier = Modifier.fillMaxWidth().height(48.dp),
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(26.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A selectedIndex outside 0 until size matches no index, so no tab is highlighted.
        items(categories.size) { index ->
            val selected = index == selectedIndex
            Column(
                modifier = Modifier.height(48.dp).clickable { onSelect(index) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = categories[index].title,
                    color = if (selected) Xjk.brand else Xjk.textSecondary,
                    fontSize = 18.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                )
                Spacer(Modifier.height(4.dp))
                // The indicator is laid out for every tab and only its colour changes, transparent
                // when unselected, so all tabs keep the same height.
                Box(
                    modifier = Modifier
                        .width(22.dp)
                        .height(3.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) Xjk.brand else Color.Transparent)
                )
            }
        }
    }
}

@Composable
private fun RankingSubtitle() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 13.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // RoundedCornerShape(50) rounds each corner by half the height, giving the label fully
        // rounded ends.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(Xjk.surface)
                .padding(horizontal = 14.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            XjkIcon(AppIcons.tabRanking, null, tint = Xjk.brand, size = 13.dp)
            Spacer(Modifier.width(6.dp))
            // maxLines = 1 with an ellipsis keeps the pill one line high on narrow screens.
            Text(
                text = "根据当前热度整理 不定时更新",
                color = Xjk.textSecondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
