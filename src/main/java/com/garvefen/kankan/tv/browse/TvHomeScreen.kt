/*
 * Renders the TV home feed from a HomeViewModel's state: a top bar with ranking and search
 * actions, then either a loading, error or empty box, or a lazy list with a hero poster, a
 * continue-watching lane and one poster lane per section. The hero is picked from the section
 * list. Two FocusRequesters are created here and handed down into the list, so that initial focus
 * lands on the hero or, when there is none, on the continue lane. A remembered flag stops further
 * focus requests once one has succeeded. Clicks are forwarded to the caller's callbacks with video
 * ids, and resume clicks also pass a source key and an episode index.
 */
package com.garvefen.kankan.tv.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvefen.kankan.core.domain.Category
import com.garvefen.kankan.core.domain.HomeSection
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.feature.home.HomeUiState
import com.garvefen.kankan.feature.home.HomeViewModel
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.TvDimens
import com.garvefen.kankan.tv.ui.TvEmpty
import com.garvefen.kankan.tv.ui.TvError
import com.garvefen.kankan.tv.ui.TvLoading
import com.garvefen.kankan.ui.icons.AppIcons

/**
 * TV 首页：hero 海报 + 「继续观看」+ 各分区海报横排。
 * 首次焦点按优先级（hero → 「继续观看」首卡 / 分区首海报）用 [requestTvFocus] 申请，成功后不再抢焦点。
 */
@Composable
fun TvHomeScreen(
    container: AppContainer,
    onOpenVideo: (String) -> Unit,
    onResumePlay: (String, String, Int) -> Unit,
    onOpenCategory: (Category) -> Unit,
    onOpenRanking: () -> Unit,
    onOpenSearch: () -> Unit,
) {
    // The "tv-home" key makes later compositions reuse the same view model from the owner, built
    // once from the container's vod and history.
    val vm = viewModel(key = "tv-home") { HomeViewModel(container.vod, container.history) }
    val state by vm.state.collectAsStateWithLifecycle()
    // Recomputed only when the sections list changes, so updates that touch only continue-watching
    // keep the same hero.
    val hero = remember(state.sections) { pickHero(state.sections) }
    // Sections that exist but are all empty count as no content; one resume entry is enough.
    val hasContent = state.continueWatching.isNotEmpty() || state.sections.any { it.items.isNotEmpty() }

    val heroFocus = remember { FocusRequester() }
    val firstPosterFocus = remember { FocusRequester() }
    // Holds the result of requestTvFocus. It stays false after a failed attempt, so the effect
    // tries again when the hero id or hasContent changes. Once it is true, no later run moves
    // focus away from where the user put it.
    var focused by remember { mutableStateOf(false) }
    // Keyed on the hero's id rather than the Video, so a new sections list that yields the same
    // hero does not restart the effect.
    LaunchedEffect(hero?.id, hasContent) {
        if (focused) return@LaunchedEffect
        val target = when {
            hero != null -> heroFocus
            // hero is null only when no section has items, so content here means resume entries;
            // HomeFeedList gives the continue lane firstPosterFocus in that case.
            hasContent -> firstPosterFocus
            else -> return@LaunchedEffect
        }
        focused = requestTvFocus(target)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TvColors.bg)
            .padding(start = TvDimens.screenPadding, top = 24.dp, end = TvDimens.screenPadding),
    ) {
        HomeTopBar(onOpenRanking = onOpenRanking, onOpenSearch = onOpenSearch)
        when {
            // Branch order matters. The loading and error boxes appear only while sections are
            // empty, so a reload or a failed refresh keeps the existing feed on screen. With no
            // sections but some resume entries, loading still shows the spinner.
            state.homeLoading && state.sections.isEmpty() -> CenteredBox(this) { TvLoading() }
            state.homeError != null && state.sections.isEmpty() -> CenteredBox(this) {
                // homeError is non-null here because the branch condition just checked it.
                TvError(message = state.homeError!!, onRetry = vm::retryHome)
            }
            // Also reached while loading or after an error if sections exist but every one of them
            // is empty.
            !hasContent -> CenteredBox(this) { TvEmpty(message = "暂无内容，检查订阅或网络") }
            else -> HomeFeedList(
                state = state,
                hero = hero,
                heroFocus = heroFocus,
                firstPosterFocus = firstPosterFocus,
                onOpenVideo = onOpenVideo,
                onResumePlay = onResumePlay,
                onOpenCategory = onOpenCategory,
            )
        }
    }
}

/**
 * 选 hero 候选：优先 id=recommend / title=热播 的分区首条，其次任意非空分区首条。
 * 无可用候选返回 null，由调用方走占位。
 */
private fun pickHero(sections: List<HomeSection>): Video? {
    // Only the first section whose id is "recommend" or whose title is "热播" is considered. If that
    // section is empty, the fallback runs; for example, [recommend: [], movies: [A, B]] yields A.
    val preferred = sections.firstOrNull { it.id == "recommend" || it.title == "热播" }?.items?.firstOrNull()
    if (preferred != null) return preferred
    return sections.firstOrNull { it.items.isNotEmpty() }?.items?.firstOrNull()
}

@Composable
private fun CenteredBox(scope: ColumnScope, content: @Composable () -> Unit) {
    // weight is only available inside ColumnScope, hence the explicit scope; the box fills the
    // height left under the top bar and centers its content.
    with(scope) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { content() }
    }
}

@Composable
private fun HomeTopBar(onOpenRanking: () -> Unit, onOpenSearch: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(64.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("首页", color = TvColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            Text(
                "精选推荐 · 遥控器 OK 直达播放",
                color = TvColors.textTertiary,
                fontSize = 13.sp,
            )
        }
        TvTopAction(icon = AppIcons.tabRanking, label = "排行榜", onClick = onOpenRanking)
        Spacer(Modifier.width(14.dp))
        TvTopAction(icon = AppIcons.search, label = "搜索", onClick = onOpenSearch)
    }
}

@Composable
private fun HomeFeedList(
    state: HomeUiState,
    hero: Video?,
    heroFocus: FocusRequester,
    firstPosterFocus: FocusRequester,
    onOpenVideo: (String) -> Unit,
    onResumePlay: (String, String, Int) -> Unit,
    onOpenCategory: (Category) -> Unit,
) {
    val listState = rememberLazyListState()
    // distinctBy keeps the first resume entry for each video id.
    val continueWatching = remember(state.continueWatching) { state.continueWatching.distinctBy { it.video.id } }
    // Keeping the first section per id makes the "sec-" item keys below unique, since LazyColumn
    // rejects duplicate keys.
    val sections = remember(state.sections) { state.sections.distinctBy { it.id } }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = 48.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The hero slot is always the first item and shows a placeholder when no hero was picked.
        item(key = "hero") {
            if (hero != null) {
                TvHomeHero(video = hero, onPlay = { onOpenVideo(hero.id) }, requester = heroFocus)
            } else {
                TvHeroPlaceholder()
            }
        }
        if (continueWatching.isNotEmpty()) {
            item(key = "continue") {
                TvContinueLane(
                    items = continueWatching,
                    onResume = { resume -> onResumePlay(resume.video.id, resume.sourceKey, resume.episodeIndex) },
                    requester = if (hero == null) firstPosterFocus else null,
                )
            }
        }
        itemsIndexed(sections, key = { _, section -> "sec-${section.id}" }) { index, section ->
            val firstRequester = if (index == 0 && hero == null && continueWatching.isEmpty()) firstPosterFocus else null
            TvPosterLane(
                title = section.title,
                videos = section.items,
                onOpen = { onOpenVideo(it.id) },
                moreLabel = "更多",
                onMore = null,
                requester = firstRequester,
            )
        }
    }
}
