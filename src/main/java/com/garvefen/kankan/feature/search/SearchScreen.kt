/*
 * Builds the search screen around one SearchViewModel, whose phase picks what fills the area below
 * the search bar: hot words with local history, typed-ahead suggestions, or paged results. Each
 * user action goes straight to the view model as a method reference, so these composables keep no
 * search logic beyond list keys and the load-more trigger. SearchEntryEffects runs the entry work:
 * it submits the keyword passed in and turns a result the view model picked into navigation.
 * Result paging is driven by watching the last visible row and calling loadMore near the end of
 * the list.
 */
package com.garvefen.kankan.feature.search

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.ui.components.EmptyView
import com.garvefen.kankan.ui.components.ErrorView
import com.garvefen.kankan.ui.components.LoadingView
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk
import kotlinx.coroutines.flow.distinctUntilChanged

/** Submits [initialKeyword] once and opens the video that [vm] picks; shared by the phone and TV search. */
@Composable
internal fun SearchEntryEffects(vm: SearchViewModel, initialKeyword: String, onOpenDetail: (String) -> Unit) {
    val openVideoId by vm.openVideoId.collectAsStateWithLifecycle()
    // Saved across recreation, so coming back from a result does not submit the keyword again.
    var initialSubmitted by rememberSaveable { mutableStateOf(false) }
    // Keyed on initialKeyword, but after the first run initialSubmitted stays true, so a later
    // keyword is never submitted here. A blank keyword submits nothing yet still sets the flag.
    LaunchedEffect(initialKeyword) {
        if (initialKeyword.isNotBlank() && !initialSubmitted) vm.submit(initialKeyword)
        initialSubmitted = true
    }
    // The id is consumed before navigating, so coming back does not open the same video again.
    LaunchedEffect(openVideoId) {
        // Null means there is nothing to open; the effect restarts each time the id changes.
        val id = openVideoId ?: return@LaunchedEffect
        vm.consumeOpenVideoId()
        onOpenDetail(id)
    }
}

/**
 * 搜索页：热搜 + 本地历史 → 输入联想 → 结果分页。
 * @param initialKeyword 非空时进入即提交搜索
 */
@Composable
fun SearchScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onOpenDetail: (String) -> Unit,
    initialKeyword: String,
) {
    // With no key, the view model is scoped to the current ViewModelStoreOwner, so the initializer
    // runs only on first creation and later container values are not used.
    val vm: SearchViewModel = viewModel(
        factory = viewModelFactory {
            initializer { SearchViewModel(container.vod, container.searchHistory) }
        }
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val historyWords by vm.historyWords.collectAsStateWithLifecycle()
    SearchEntryEffects(vm, initialKeyword, onOpenDetail)

    Column(modifier = Modifier.fillMaxSize().background(Xjk.bg).statusBarsPadding()) {
        // The bar's submit calls submit with no argument, while suggestion, history and hot-word
        // taps pass their word explicitly.
        SearchBar(
            query = state.query,
            onBack = onBack,
            onQueryChange = vm::onQueryChange,
            onClear = vm::clearQuery,
            onSubmit = { vm.submit() },
        )
        // weight(1f) gives the body all the height left below the bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (state.phase) {
                SearchPhase.HOT -> HotBody(
                    state = state,
                    historyWords = historyWords,
                    onSubmit = vm::submit,
                    onRemoveHistory = vm::removeHistory,
                    onClearHistory = vm::clearHistory,
                    onRetry = vm::retry,
                )
                SearchPhase.SUGGEST -> LazyColumn(Modifier.fillMaxSize()) {
                    // Index plus word keeps keys unique even when a word repeats; "abc" at index 0
                    // and index 2 becomes "0-abc" and "2-abc".
                    itemsIndexed(state.suggestions, key = { index, word -> "$index-$word" }) { _, word ->
                        SuggestionRow(word = word, onClick = { vm.submit(word) })
                    }
                }
                SearchPhase.RESULTS -> ResultsBody(state, vm::loadMore, vm::retry, vm::openResult)
            }
        }
    }
}

/**
 * The bar is stateless: the field shows only the query echoed back through state, and every edit
 * goes to onQueryChange. Submit is reachable from both the keyboard's search action and the
 * trailing "搜索" text.
 */
@Composable
private fun SearchBar(
    query: String,
    onBack: () -> Unit,
    onQueryChange: (String) -> Unit,
    onClear: () -> Unit,
    onSubmit: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.clickable(onClick = onBack).padding(8.dp)) {
            XjkIcon(AppIcons.back, "返回", tint = Xjk.textPrimary, size = 22.dp)
        }
        Row(
            modifier = Modifier
                .weight(1f)
                .height(38.dp)
                .clip(RoundedCornerShape(50))
                .background(Xjk.searchFieldBg)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            XjkIcon(AppIcons.search, null, tint = Xjk.textTertiary, size = 16.dp)
            Spacer(Modifier.width(6.dp))
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn under the empty field in the same Box and disappears on
                // the first character.
                if (query.isEmpty()) Text("搜索影片、演员", color = Xjk.textTertiary, fontSize = 15.sp)
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    singleLine = true,
                    textStyle = TextStyle(color = Xjk.textPrimary, fontSize = 15.sp),
                    cursorBrush = SolidColor(Xjk.brand),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The clear button exists only while there is text, so onClear is never offered on an
            // empty query.
            if (query.isNotEmpty()) {
                Box(Modifier.clickable(onClick = onClear).padding(4.dp)) {
                    XjkIcon(AppIcons.closeCircle, "清空输入", tint = Xjk.textTertiary, size = 16.dp)
                }
            }
        }
        Text(
            text = "搜索",
            color = Xjk.brand,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.clickable(onClick = onSubmit).padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

/**
 * History and hot words share one lazy list. The history block is a single item, and the hot
 * section shows a title followed by loading, error or the word rows.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HotBody(
    state: SearchUiState,
    historyWords: List<String>,
    onSubmit: (String) -> Unit,
    onRemoveHistory: (String) -> Unit,
    onClearHistory: () -> Unit,
    onRetry: () -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        if (historyWords.isNotEmpty()) {
            // The whole history block is one lazy item, so its chips wrap in a FlowRow instead of
            // being laid out lazily one by one.
            item(key = "history") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("搜索历史", color = Xjk.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text("清空", color = Xjk.textSecondary, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onClearHistory))
                }
                FlowRow(
                    modifier = Modifier.padding(top = 10.dp, bottom = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    historyWords.forEach { word ->
                        Row(
                            modifier = Modifier.clip(RoundedCornerShape(50)).background(Xjk.chipBg).padding(start = 12.dp, end = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The word and the close icon are separate click targets within one
                            // chip: tapping the word submits it, and tapping the icon removes only
                            // that history entry.
                            Text(
                                text = word,
                                color = Xjk.textPrimary,
                                fontSize = 13.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.clickable { onSubmit(word) }.padding(vertical = 6.dp),
                            )
                            Box(Modifier.clickable { onRemoveHistory(word) }.padding(4.dp)) {
                                XjkIcon(AppIcons.close, "删除$word", tint = Xjk.textTertiary, size = 12.dp)
                            }
                        }
                    }
                }
            }
        }
        // A source without hot words shows no empty section.
        if (state.hotLoading || state.hotError != null || state.hotWords.isNotEmpty()) item(key = "hot-title") {
            Text("热门搜索", color = Xjk.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 6.dp))
        }
        when {
            // Loading and error replace the list only while it is empty. Words already loaded stay
            // visible during a reload or after a failed one.
            state.hotLoading && state.hotWords.isEmpty() -> item(key = "hot-loading") { LoadingView() }
            state.hotError != null && state.hotWords.isEmpty() ->
                item(key = "hot-error") { ErrorView(message = state.hotError, onRetry = onRetry) }
            else -> itemsIndexed(state.hotWords, key = { index, hot -> "hot-$index-${hot.word}" }) { index, hot ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onSubmit(hot.word) }.padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A positive rank from the source is shown as is; otherwise the row position
                    // is used, so rank 0 at index 4 shows "5". Colour follows the row index, so
                    // the first three rows always get rank1.
                    Text(
                        text = hot.rank.takeIf { it > 0 }?.toString() ?: (index + 1).toString(),
                        color = if (index < 3) Xjk.rank1 else Xjk.rankOther,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.width(28.dp),
                    )
                    Text(hot.word, color = Xjk.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/**
 * The checks run in order: searching beats an error, and an error beats an empty list. Only a
 * non-empty, settled result list gets the lazy list and its paging trigger.
 */
@Composable
private fun ResultsBody(
    state: SearchUiState,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    onOpen: (com.garvefen.kankan.core.domain.Video) -> Unit,
) {
    when {
        state.searching -> LoadingView()
        state.searchError != null -> ErrorView(message = state.searchError, onRetry = onRetry)
        state.results.isEmpty() -> EmptyView(message = "没有找到相关内容")
        else -> {
            // The list state lives inside this branch, so it is dropped when a new search shows
            // the loading view, and new results start at the top.
            val listState = rememberLazyListState()
            // Within two rows of the end the next page is requested; the view model ignores
            // repeats while a page is loading or when there is no more.
            LaunchedEffect(listState, state.results.size) {
                // Keyed on results.size, so after a page arrives the collector restarts and checks
                // again even if the last visible index did not move. With 20 results, a last
                // visible index of 18 triggers loading (18 >= 20 - 2). The value -1 stands for no
                // laid-out rows.
                snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
                    .distinctUntilChanged()
                    .collect { last -> if (state.hasMore && last >= state.results.size - 2) onLoadMore() }
            }
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                // Keys are video ids, so ids must be unique across every loaded page; LazyColumn
                // rejects duplicate keys.
                itemsIndexed(state.results, key = { _, video -> video.id }) { _, video ->
                    SearchResultRow(video = video, onClick = { onOpen(video) })
                }
                // The footer row exists only while the next page is loading.
                if (state.loadingMore) {
                    item(key = "more") {
                        Text("加载中…", color = Xjk.textTertiary, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
                    }
                }
            }
        }
    }
}

/** 联想词一行：搜索图标 + 词，点击直接提交。 */
@Composable
fun SuggestionRow(word: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        XjkIcon(AppIcons.search, null, tint = Xjk.textTertiary, size = 16.dp)
        Spacer(Modifier.width(10.dp))
        Text(word, color = Xjk.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
