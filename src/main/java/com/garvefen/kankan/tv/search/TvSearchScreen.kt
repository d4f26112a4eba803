/*
 * Builds the TV search page around a single SearchViewModel. State flows from vm.state into a
 * phase-based switch: before the results phase it shows hot words, and after that it shows
 * loading, error, empty or a five-column result grid. User actions go back to the view model as
 * calls: hot-word chips and the input layer call submit, edits call onQueryChange, and the grid
 * calls loadMore and openResult. Two focus requesters tie the header's input button and the first
 * result to the focus logic. showInput survives saved state and decides whether the keyboard layer
 * is composed after the page.
 */
package com.garvefen.kankan.tv.search

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.feature.search.SearchEntryEffects
import com.garvefen.kankan.feature.search.SearchPhase
import com.garvefen.kankan.feature.search.SearchViewModel
import com.garvefen.kankan.tv.browse.requestTvFocus
import com.garvefen.kankan.tv.ui.TvButton
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.TvDimens
import com.garvefen.kankan.tv.ui.TvEmpty
import com.garvefen.kankan.tv.ui.TvError
import com.garvefen.kankan.tv.ui.TvLoading
import com.garvefen.kankan.tv.ui.TvPageHeader
import com.garvefen.kankan.tv.ui.TvSectionTitle
import com.garvefen.kankan.ui.icons.AppIcons
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * TV 搜索页：软键盘输入层 + 热搜词 → 结果网格（5 列，到底分页）。
 * @param initialKeyword 非空时进入即提交搜索
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TvSearchScreen(
    container: AppContainer,
    initialKeyword: String,
    onBack: () -> Unit,
    onOpenDetail: (String) -> Unit,
) {
    // The key ties this instance to the owner's view model store under a fixed name, so coming
    // back to the screen reuses the same SearchViewModel. The factory lambda runs only when no
    // instance with that key exists yet.
    val vm: SearchViewModel = viewModel(
        key = "tv-search",
        factory = viewModelFactory { initializer { SearchViewModel(container.vod, container.searchHistory) } },
    )
    // The State holder is kept next to the delegated value. This lets awaitSearchResults receive
    // an object whose value follows later emissions, rather than the single state read when the
    // effect launched.
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val state by stateHolder
    // Without a keyword the keyboard opens at once; saved so coming back from a result keeps it shut.
    var showInput by rememberSaveable { mutableStateOf(initialKeyword.isBlank()) }
    // inputFocus is attached to the header's 输入 button, and firstResultFocus is handed to the
    // result items and targeted by the effect below.
    val inputFocus = remember { FocusRequester() }
    val firstResultFocus = remember { FocusRequester() }
    SearchEntryEffects(vm, initialKeyword, onOpenDetail)
    // Each submitted word moves focus to the first result once results arrive.
    LaunchedEffect(state.query, state.phase) {
        // The effect is keyed on both query and phase, so a new word restarts it even when the
        // phase is already RESULTS. Focus is requested only if awaitSearchResults returns true,
        // and a change of either key cancels any pending wait.
        if (state.phase == SearchPhase.RESULTS && awaitSearchResults(stateHolder)) requestTvFocus(firstResultFocus)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(TvColors.bg)
            .padding(start = TvDimens.screenPadding, top = 16.dp, end = TvDimens.screenPadding),
    ) {
        // The subtitle echoes the current query and falls back to the OK-key hint when the query
        // is empty or only whitespace.
        TvPageHeader(
            title = "搜索",
            subtitle = state.query.ifBlank { "按 OK 打开软键盘输入片名或拼音首字母" },
            onBack = onBack,
            trailing = {
                TvButton(text = "输入", onClick = { showInput = true }, primary = true, icon = AppIcons.search, focusRequester = inputFocus)
            },
        )
        // weight(1f) gives the body all the height left under the header, which the grid's
        // fillMaxSize and the centred states fill.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Branch order matters. A search in flight shows loading even if an earlier error is
            // still set. The error is shown full-screen only when there are no results, so an
            // error that arrives while results exist leaves the grid visible.
            when {
                state.phase != SearchPhase.RESULTS -> Column {
                    TvSectionTitle("热门搜索")
                    when {
                        state.hotLoading -> TvLoading()
                        state.hotError != null -> TvError(state.hotError!!, vm::loadHotWords)
                        else -> FlowRow(
                            Modifier.padding(top = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Each chip submits its word directly without opening the input layer,
                            // so showInput keeps its current value.
                            state.hotWords.forEach { word -> TvHotWordChip(word, onClick = { vm.submit(word.word) }) }
                        }
                    }
                }
                state.searching -> TvLoading("正在搜索…", Modifier.align(Alignment.Center))
                state.searchError != null && state.results.isEmpty() ->
                    TvError(state.searchError!!, vm::retry, Modifier.align(Alignment.Center))
                // This branch is reached only when no search is running and no error is set, so an
                // empty list here means the finished search found nothing.
                state.results.isEmpty() -> TvEmpty("没有找到「${state.query}」相关的影片", Modifier.align(Alignment.Center))
                else -> {
                    val results = state.results
                    // The grid state is remembered inside this branch, so the scroll position is
                    // forgotten whenever the body switches to another branch, such as during a new
                    // search.
                    val gridState = rememberLazyGridState()
                    // 最后可见项到达结果末尾时加载更多
                    LaunchedEffect(gridState, results.size) {
                        // The flow emits the index of the last visible cell, or -1 before anything
                        // is laid out, and distinctUntilChanged drops repeats. Keying on
                        // results.size restarts collection with a LoadMoreCollector built from the
                        // then-current state after the list grows, for example from 20 to 40.
                        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
                            .distinctUntilChanged()
                            .collect(LoadMoreCollector(state, vm::loadMore))
                    }
                    // Five fixed columns means 23 results fill four full rows plus three cells of
                    // a fifth.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(5),
                        modifier = Modifier.fillMaxSize(),
                        state = gridState,
                        contentPadding = PaddingValues(4.dp, 4.dp, 4.dp, 28.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Item keys are result ids, which lazy grids require to be unique, so a
                        // repeated id in results throws. ResultItemContent returns a function that
                        // is called at once with the item scope and index.
                        items(results.size, key = { results[it].id }) { index ->
                            ResultItemContent(results, vm::openResult, firstResultFocus)(this, index)
                        }
                    }
                }
            }
        }
    }
    // Submit hides the layer before calling vm.submit. Dismiss only hides it and makes no view
    // model call.
    if (showInput) {
        // The layer gets the current query as initialQuery along with the view model's
        // suggestions, and every draft edit is passed to vm.onQueryChange.
        TvSearchInputLayer(
            initialQuery = state.query,
            suggestions = state.suggestions,
            onDraftChange = vm::onQueryChange,
            onSubmit = {
                showInput = false
                vm.submit(it)
            },
            onDismiss = { showInput = false },
        )
    }
}
