/*
 * Holds the mine screen's trending list in a StateFlow, filled when the ViewModel is created and
 * again on each loadTrending call. Each load raises a loading flag, asks the repository for the
 * ranking, and clears the flag on success or failure.
 */
package com.garvefen.kankan.feature.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvefen.kankan.core.domain.VodRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * "我的" 页 ViewModel — 展示热榜 Top 10 (ranking endpoint, 按 id 去重).
 */
class MineViewModel(
    private val vodRepository: VodRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(MineUiState())
    val state: StateFlow<MineUiState> = _state.asStateFlow()

    init {
        loadTrending()
    }

    fun loadTrending() {
        viewModelScope.launch {
            _state.update { it.copy(trendingLoading = true) }
            // Items whose videos have ids 1, 2, 1, 3 become 1, 2, 3, since duplicates are dropped
            // before the cut to MAX_TRENDING.
            runCatching { vodRepository.ranking(category = null) }
                .onSuccess { items ->
                    _state.update { s ->
                        s.copy(
                            trendingLoading = false,
                            trending = items.map { it.video }.distinctBy { it.id }.take(MAX_TRENDING),
                        )
                    }
                }
                .onFailure {
                    // A failed load keeps the previous trending list and only clears the loading
                    // flag.
                    _state.update { s -> s.copy(trendingLoading = false) }
                }
        }
    }

    private companion object {
        /** 热榜前 N. */
        const val MAX_TRENDING = 10
    }
}
