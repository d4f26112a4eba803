/*
 * Keeps the detail screen state for one vodId in a single StateFlow. init collects favorite ids
 * and then calls load, which fetches the detail and any watch record and passes both to
 * applyDetail to pick the starting source and episode. selectSource, selectEpisode and
 * toggleFavorite then edit that state, and favorite is written both by the ids stream and by
 * toggleFavorite.
 */
package com.garvefen.kankan.tv.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvefen.kankan.core.domain.VideoDetail
import com.garvefen.kankan.core.domain.WatchRecord
import com.garvefen.kankan.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TvDetailViewModel(
    private val container: AppContainer,
    private val vodId: String,
) : ViewModel() {
    private val _state = MutableStateFlow(TvDetailUiState())
    val state: StateFlow<TvDetailUiState> = _state.asStateFlow()

    init {
        // 收藏状态实时跟随收藏 ids 流。
        viewModelScope.launch {
            container.favorites.observeIds().collect { ids ->
                val isFav = vodId in ids
                _state.update { if (it.favorite != isFav) it.copy(favorite = isFav) else it }
            }
        }
        load()
    }

    fun load() {
        // Skips only while a load is running and a detail is already shown, so a first or failed
        // load can start again.
        if (_state.value.loading && _state.value.detail != null) return
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching {
                val detail = container.vod.detail(vodId)
                // 续播记录：剧集选中默认落到历史 episode。
                val history = runCatching { container.history.find(vodId) }.getOrNull()
                applyDetail(detail, history)
            }.onFailure { t ->
                _state.update { it.copy(loading = false, error = t.message?.takeIf(String::isNotBlank) ?: "详情加载失败，请重试") }
            }
        }
    }

    private fun applyDetail(detail: VideoDetail, history: WatchRecord?) {
        // Sources with no episodes are dropped here and in the stored detail, so sourceIndex
        // counts only playable sources.
        val sources = detail.playSources.filter { it.episodes.isNotEmpty() }
        // 同片源优先续播 sourceKey；找不到则回退第一个有剧集的源。
        val restoredSource = history?.sourceKey?.takeIf { key -> sources.any { it.key == key } }
        // Example: history key "b" with sources [a, b] gives 1, an unknown key gives 0, and no
        // sources gives -1, which leaves source null and episodeIndex 0.
        val sourceIndex = sources.indexOfFirst { it.key == restoredSource }
            .takeIf { it >= 0 } ?: sources.indices.firstOrNull() ?: -1
        val source = sources.getOrNull(sourceIndex)
        val episodeIndex = history?.episodeIndex
            ?.takeIf { idx -> source?.episodes?.any { ep -> ep.index == idx } == true }
            ?: source?.episodes?.firstOrNull()?.index ?: 0
        _state.update {
            it.copy(
                loading = false,
                error = null,
                detail = detail.copy(playSources = sources),
                sourceIndex = sourceIndex,
                episodeIndex = episodeIndex,
                favorite = detail.isFavorite || it.favorite,
                history = history,
            )
        }
    }

    fun retry() {
        load()
    }

    fun selectSource(index: Int) {
        val sources = _state.value.detail?.playSources.orEmpty()
        val source = sources.getOrNull(index) ?: return
        // Switching source resets the episode to that source's first index, or 0 if it has none.
        _state.update { it.copy(sourceIndex = index, episodeIndex = source.episodes.firstOrNull()?.index ?: 0) }
    }

    fun selectEpisode(index: Int) {
        val validEpisode = _state.value.source?.episodes?.any { it.index == index } == true
        if (validEpisode) _state.update { it.copy(episodeIndex = index) }
    }

    fun toggleFavorite() {
        val video = _state.value.detail?.video ?: return
        viewModelScope.launch {
            // On failure the coroutine ends and favorite keeps its value.
            val next = runCatching { container.favorites.toggle(video) }.getOrElse { return@launch }
            _state.update { it.copy(favorite = next) }
        }
    }
}
