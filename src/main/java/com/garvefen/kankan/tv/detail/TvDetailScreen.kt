/*
 * Renders a TV detail page for one video, driven by a view model created per vodId whose state
 * picks a loading, error, empty or content layout. The content shows a poster column with a
 * favorite toggle next to a body with a play or resume button, credits, intro, source chips,
 * episode chips and related posters. Source and episode choices go back to the view model through
 * selectSource and selectEpisode, which then emits new state. Playback, opening another video and
 * going back leave the screen only through the onPlay, onOpenVideo and onBack callbacks. One
 * FocusRequester is created here, attached to whichever action button the body shows, and focused
 * once a detail has loaded.
 */
package com.garvefen.kankan.tv.detail

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import coil3.compose.AsyncImage
import com.garvefen.kankan.core.domain.Episode
import com.garvefen.kankan.core.domain.PlaySource
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.VideoDetail
import com.garvefen.kankan.core.domain.WatchRecord
import com.garvefen.kankan.core.image.CoverUri
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.TvEmpty
import com.garvefen.kankan.tv.ui.TvError
import com.garvefen.kankan.tv.ui.TvButton
import com.garvefen.kankan.tv.ui.TvLoading
import com.garvefen.kankan.tv.ui.TvPosterCard
import com.garvefen.kankan.tv.ui.TvSectionTitle
import com.garvefen.kankan.tv.ui.TvKeyHint
import com.garvefen.kankan.tv.ui.TvPageHeader
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.IconGlyph
import com.garvefen.kankan.ui.icons.XjkIcon
import kotlinx.coroutines.delay

/**
 * Reads vm.state on every recomposition, so the when branches below always see the latest
 * snapshot; retry, favorite, source and episode actions are forwarded to the view model as method
 * references.
 */
@Composable
fun TvDetailScreen(
    container: AppContainer,
    vodId: String,
    onBack: () -> Unit,
    onPlay: (sourceKey: String, episodeIndex: Int, positionMs: Long) -> Unit,
    onOpenVideo: (String) -> Unit,
) {
    // The key embeds vodId, so each video id gets its own view model in the store; opening a
    // related video builds a fresh TvDetailViewModel instead of reusing the current screen's
    // instance.
    val vm: TvDetailViewModel = viewModel(
        key = "tv-detail-$vodId",
        factory = viewModelFactory { initializer { TvDetailViewModel(container, vodId) } },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val playRequester = remember { FocusRequester() }
    // The system back key is routed to the same onBack callback that the header uses.
    BackHandler { onBack() }
    // 详情就绪后把焦点移到播放按钮
    LaunchedEffect(state.detail?.video?.id) {
        // The effect is keyed on the loaded video's id, so it runs again when a different video
        // arrives; while detail is still null there is no button holding the requester yet.
        if (state.detail == null) return@LaunchedEffect
        // The short delay lets the content Row compose and attach playRequester first; runCatching
        // absorbs the exception that requestFocus throws when the requester is not yet attached to
        // a node.
        delay(150)
        runCatching { playRequester.requestFocus() }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(TvColors.bg).padding(start = 32.dp, top = 18.dp, end = 32.dp),
    ) {
        TvPageHeader(title = "详情", subtitle = state.detail?.video?.title, onBack = onBack)
        // Branch order matters: loading and error take over only while no detail exists, so a
        // reload or failure after a successful load keeps the existing content on screen.
        when {
            state.loading && state.detail == null -> Box(Modifier.weight(1f).fillMaxWidth()) { TvLoading("正在加载影片详情…", Modifier.align(Alignment.Center)) }
            // The elvis supplies a fallback message because error is re-read here instead of being
            // smart-cast.
            state.error != null && state.detail == null -> Box(Modifier.weight(1f).fillMaxWidth()) { TvError(state.error ?: "详情加载失败", vm::retry, modifier = Modifier.align(Alignment.Center)) }
            state.detail == null -> Box(Modifier.weight(1f).fillMaxWidth()) { TvEmpty("没有找到这部影片", modifier = Modifier.align(Alignment.Center)) }
            else -> Row(Modifier.weight(1f).fillMaxWidth()) {
                // The else branch is reached only when the branches above found detail non-null,
                // which is what the !! reads rely on.
                DetailPoster(state.detail!!, state.favorite, vm::toggleFavorite)
                Spacer(Modifier.width(24.dp))
                DetailBody(
                    detail = state.detail!!,
                    source = state.source,
                    episodeIndex = state.episodeIndex,
                    history = state.history,
                    playRequester = playRequester,
                    onPlay = onPlay,
                    onSelectSource = vm::selectSource,
                    onSelectEpisode = vm::selectEpisode,
                    onOpenVideo = onOpenVideo,
                )
            }
        }
    }
}

@Composable
private fun DetailPoster(detail: VideoDetail, favorite: Boolean, onFavorite: () -> Unit) {
    // The fixed 190 dp column with a 2:3 box keeps the poster height constant regardless of the
    // image's size; Crop fills the box.
    Column(Modifier.width(190.dp)) {
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(14.dp)).background(TvColors.panelHigh)) {
            AsyncImage(model = CoverUri.wrap(detail.video.poster), contentDescription = detail.video.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // A null score is treated as 0.0, so both missing and zero scores hide the badge.
            if ((detail.video.score ?: 0.0) > 0.0) {
                Box(Modifier.align(Alignment.TopEnd).padding(10.dp).clip(RoundedCornerShape(50)).background(TvColors.scrim).padding(horizontal = 10.dp, vertical = 4.dp)) {
                    // Formats to one decimal place, for example 7.0 becomes "7.0" and 8.46 becomes
                    // "8.5".
                    Text("%.1f".format(detail.video.score), color = TvColors.gold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Label and icon come from the favorite flag; clicking only calls onFavorite, and the new
        // label appears once the view model emits the toggled state.
        TvButton(
            text = if (favorite) "已收藏" else "收藏",
            icon = if (favorite) AppIcons.favorite else AppIcons.favoriteOutline,
            onClick = onFavorite,
            modifier = Modifier.fillMaxWidth(),
        )
        if (detail.updateInfo.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(text = detail.updateInfo, color = TvColors.textTertiary, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun RowScope.DetailBody(
    detail: VideoDetail,
    source: PlaySource?,
    episodeIndex: Int,
    history: WatchRecord?,
    playRequester: FocusRequester,
    onPlay: (sourceKey: String, episodeIndex: Int, positionMs: Long) -> Unit,
    onSelectSource: (Int) -> Unit,
    onSelectEpisode: (Int) -> Unit,
    onOpenVideo: (String) -> Unit,
) {
    val video = detail.video
    // Looks up the current episode by its index field in the selected source. When there is no
    // match or the name is blank, it falls back to a numbered label, but only for index > 0. For
    // example, index 3 with no match gives "第3集", while index 0 gives "", and trim then leaves the
    // plain play label.
    val episodeName = source?.episodes?.firstOrNull { it.index == episodeIndex }?.name
        ?.takeIf { it.isNotBlank() } ?: if (episodeIndex > 0) "第${episodeIndex}集" else ""
    val playButtonText = if (source == null) "暂无播放源" else "播放 $episodeName".trim()
    // indexOf uses equality and returns -1 when source is null or not in the list, in which case
    // no source chip is highlighted.
    val selectedSourceIndex = detail.playSources.indexOf(source)
    Column(Modifier.weight(1f).fillMaxSize()) {
        Text(text = video.title, color = TvColors.textPrimary, fontSize = 30.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(6.dp))
        Text(
            text = buildString {
                // Each part appends a trailing separator, and the final trim drops dangling spaces
                // and dots. For example, year "2020", area "CN", type "Drama" and remark "HD" give
                // "2020 · CN · Drama · HD", and a year alone gives "2020".
                if (video.year.isNotBlank()) append(video.year).append(" · ")
                if (video.areas.isNotBlank()) append(video.areas).append(" · ")
                if (video.typeName.isNotBlank()) append(video.typeName)
                // Categories are skipped when they just repeat typeName.
                if (detail.categories.isNotBlank() && detail.categories != video.typeName) {
                    if (isNotEmpty()) append(" · ")
                    append(detail.categories)
                }
                if (video.remark.isNotBlank()) append(" · ").append(video.remark)
            }.trim(' ', '·'),
            color = TvColors.textSecondary,
            fontSize = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // TvDetailActionButton returns Unit, so the let result is non-null whenever history
            // exists and the elvis branch runs only without history. Exactly one button is
            // composed, and both pass the same playRequester so the focus effect finds whichever
            // is present.
            history?.let {
                // A blank saved episode name falls back to a numbered label built from the
                // record's episodeIndex.
                val name = it.episodeName.ifBlank { "第${it.episodeIndex}集" }
                val time = formatTime(it.positionMs)
                TvDetailActionButton(
                    text = "继续观看 $name · $time",
                    glyph = AppIcons.history,
                    enabled = true,
                    requester = playRequester,
                    onClick = {
                        val historySource = it.sourceKey.takeIf(String::isNotBlank) ?: source?.key ?: ""
                        onPlay(historySource, it.episodeIndex, it.positionMs)
                    },
                )
            } ?: TvDetailActionButton(
                text = playButtonText,
                glyph = AppIcons.play,
                enabled = source != null,
                requester = playRequester,
                onClick = {
                    source?.let { selected ->
                        val first = selected.episodes.firstOrNull { it.index == episodeIndex }
                            ?: selected.episodes.firstOrNull()
                        // Plays the selected episode from the start, falling back to the source's
                        // first episode. A source with no episodes makes the click do nothing.
                        first?.let { onPlay(selected.key, it.index, 0L) }
                    }
                },
            )
        }
        Spacer(Modifier.height(10.dp))
        // weight(1f) lets the list take the height left under the action row. Every optional
        // section is a keyed item that is omitted entirely when it has no data.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (detail.director.isNotBlank() || detail.actors.isNotEmpty()) item(key = "credits") {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (detail.director.isNotBlank()) Text("导演：${detail.director}", color = TvColors.textSecondary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Only the first eight actors are listed, joined with " / " and capped at two
                    // lines.
                    if (detail.actors.isNotEmpty()) Text("主演：${detail.actors.take(8).joinToString(" / ")}", color = TvColors.textSecondary, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            // The detail intro wins, and video.blurb is used only when the intro is blank; when
            // both are blank no intro item is added.
            detail.intro.ifBlank { video.blurb }.takeIf(String::isNotBlank)?.let { intro ->
                item(key = "intro") {
                    Column {
                        TvSectionTitle("简介")
                        Spacer(Modifier.height(6.dp))
                        Text(intro, color = TvColors.textSecondary, fontSize = 15.sp, lineHeight = 23.sp, maxLines = 8, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            if (detail.playSources.isNotEmpty()) {
                item(key = "sources") {
                    Column {
                        TvSectionTitle("播放源")
                        Spacer(Modifier.height(8.dp))
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Items are keyed by source key, so keys must be unique within
                            // playSources because LazyRow rejects duplicate keys.
                            itemsIndexed(detail.playSources, key = { _, value -> value.key }) { index, value ->
                                val selected = index == selectedSourceIndex
                                // Local focus state drives the highlight; clickable also makes the
                                // chip focusable for D-pad navigation.
                                var focused by remember { mutableStateOf(false) }
                                Row(
                                    Modifier.onFocusChanged { focused = it.isFocused }
                                        .clickable { onSelectSource(index) }
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(if (selected || focused) TvColors.focus else TvColors.panelHigh)
                                        .padding(horizontal = 14.dp, vertical = 9.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    Text(value.name, color = if (selected || focused) TvColors.focusDark else TvColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // The play glyph marks the selected source, and its tint flips
                                    // while focused to contrast with the focus background.
                                    if (selected) XjkIcon(AppIcons.play, null, tint = if (focused) TvColors.focusDark else TvColors.focus, size = 14.dp)
                                }
                            }
                        }
                    }
                }
            }
            // The episode section appears only when a source is selected and that source has
            // episodes.
            source?.takeIf { it.episodes.isNotEmpty() }?.let { selected ->
                item(key = "episodes") {
                    Column {
                        TvSectionTitle("选集", trailing = "共 ${selected.episodes.size} 集")
                        Spacer(Modifier.height(8.dp))
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Keyed by Episode::index, so indices must be unique within one
                            // source.
                            items(selected.episodes, key = Episode::index) { episode ->
                                val current = episode.index == episodeIndex
                                // A record with a blank sourceKey matches every source. A match by
                                // index or by name marks the chip as played; for example, a record
                                // with an empty key and episodeIndex 2 marks index 2 in every
                                // source.
                                val played = history?.let {
                                    (it.sourceKey.isBlank() || it.sourceKey == selected.key) &&
                                        (it.episodeIndex == episode.index || it.episodeName == episode.name)
                                } == true
                                var focused by remember { mutableStateOf(false) }
                                val index = episode.index
                                Box(
                                    Modifier.onFocusChanged { focused = it.isFocused }
                                        .clickable {
                                            // The selection is stored in the view model before
                                            // onPlay navigates away, so the state already points
                                            // at this episode.
                                            onSelectEpisode(index)
                                            onPlay(selected.key, index, 0L)
                                        }
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(when { focused -> TvColors.focus; current -> TvColors.gold.copy(alpha = 0.22f); played -> TvColors.focus.copy(alpha = 0.18f); else -> TvColors.panelHigh })
                                        .padding(horizontal = 16.dp, vertical = 8.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(episode.name, color = if (focused) TvColors.focusDark else if (current) TvColors.gold else if (played) TvColors.focus else TvColors.textPrimary, fontSize = 14.sp, fontWeight = if (current) FontWeight.Bold else FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        TvKeyHint(text = "左右选集 · OK 直接播放")
                    }
                }
            }
            if (detail.related.isNotEmpty()) {
                item(key = "related") {
                    Column {
                        TvSectionTitle("相关推荐")
                        Spacer(Modifier.height(8.dp))
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            items(detail.related, key = Video::id) { related ->
                                TvPosterCard(
                                    modifier = Modifier.width(154.dp),
                                    video = related,
                                    subtitle = related.remark,
                                    onClick = { onOpenVideo(related.id) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// 自绘的详情操作按钮：获得焦点时显示白色描边，确认键或点击触发 onClick。
@Composable
private fun TvDetailActionButton(text: String, glyph: IconGlyph, enabled: Boolean, requester: FocusRequester, onClick: () -> Unit) {
    // Focus and selection are handled by hand. focusRequester sits before focusable so requests
    // land on this node, and onFocusChanged reports focus for the white border. When disabled,
    // focusable(false) blocks focus, the key handler declines every key, and the restarted
    // pointerInput skips tap detection.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(13.dp)
    Row(
        modifier = Modifier.height(52.dp)
            .focusRequester(requester)
            .onFocusChanged { focused = it.isFocused }
            .focusable(enabled)
            .onKeyEvent {
                if (!enabled) return@onKeyEvent false
                // Only KeyDown of center, Enter or NumPadEnter triggers onClick and consumes the
                // event; KeyUp and all other keys return false and propagate.
                val isSelect = it.key == Key.DirectionCenter || it.key == Key.Enter || it.key == Key.NumPadEnter
                if (it.type == KeyEventType.KeyDown && isSelect) { onClick(); true } else false
            }
            .pointerInput(enabled) { if (enabled) detectTapGestures { onClick() } }
            .clip(shape)
            .background(if (enabled) TvColors.focus else TvColors.panelHigh)
            .border(if (focused) 3.dp else 0.dp, Color.White, shape)
            .padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        XjkIcon(
            glyph = glyph,
            contentDescription = null,
            tint = TvColors.focusDark,
            size = 20.dp,
        )
        Spacer(Modifier.width(10.dp))
        Text(text, color = if (enabled) TvColors.focusDark else TvColors.textTertiary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

private fun formatTime(ms: Long): String {
    // Milliseconds are truncated to whole seconds, and negative input is clamped to zero.
    val total = (ms / 1_000).coerceAtLeast(0)
    val h = total / 3_600
    val m = total % 3_600 / 60
    val s = total % 60
    // Hours appear only when nonzero and minutes are unpadded. For example, 3_725_000 ms gives
    // 3725 s, which is "1:02:05", while 65_000 ms gives "1:05".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
