package com.garvefen.kankan.feature.search

import com.garvefen.kankan.core.domain.HotWord
import com.garvefen.kankan.core.domain.Video

/**
 * 搜索页唯一状态源。
 */
data class SearchUiState(
    /** 输入框文本。 */
    val query: String = "",
    /** 当前搜索框阶段。 */
    val phase: SearchPhase = SearchPhase.HOT,
    /** 热词榜。 */
    val hotWords: List<HotWord> = emptyList(),
    val hotLoading: Boolean = false,
    val hotError: String? = null,
    /** 联想候选。 */
    val suggestions: List<String> = emptyList(),
    val suggestLoading: Boolean = false,
    /** 搜索请求进行中。 */
    val searching: Boolean = false,
    val searchError: String? = null,
    /** 搜索结果。 */
    val results: List<Video> = emptyList(),
    /** 页号（初始 1）。 */
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
)
