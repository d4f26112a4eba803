/*
 * Runs a search screen through three phases: hot words, debounced suggestions, and paged results,
 * all published as one SearchUiState through a StateFlow. Typing goes through onQueryChange, which
 * cancels pending work and schedules a suggestion fetch. submit records history and loads the
 * first page, and loadMore appends later pages. suggestJob and searchJob hold the in-flight
 * coroutines so newer input can cancel older requests, and late results are re-checked against the
 * current state before they are written. Search history and the pending navigation target live in
 * separate flows outside the main state.
 */
package com.garvefen.kankan.feature.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvefen.kankan.core.data.local.SearchHistoryStore
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.VodRepository
import com.garvefen.kankan.core.network.ApiError
import com.garvefen.kankan.core.network.ApiException
import com.garvefen.kankan.core.source.hive.HiveException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// 搜索页：热搜 → 联想（去抖）→ 结果分页三相状态机。
//   - 联想用 [suggestJob]、搜索用 [searchJob] 取消过时请求；只有当前 query 的
//     联想请求能写回（不覆盖用户已改后的状态）。
//   - 本地搜索历史单独走 [SearchHistoryStore]。
class SearchViewModel(
    private val vod: VodRepository,
    private val history: SearchHistoryStore,
) : ViewModel() {

    /**
     * Every change goes through update, so writes from several coroutines each apply to the latest
     * value instead of overwriting one another.
     */
    private val _state = MutableStateFlow(SearchUiState())
    val state: StateFlow<SearchUiState> = _state.asStateFlow()

    /** 本地搜索历史（独立 StateFlow，不并进 state）。 */
    val historyWords: StateFlow<List<String>> = history.history

    /** 待跳播放页的剧集 id，消费后清掉，防重进。 */
    private val _openVideoId = MutableStateFlow<String?>(null)
    /**
     * A StateFlow does not re-emit an equal value, so the UI must call consumeOpenVideoId after
     * navigating; otherwise opening the same video again produces no new emission.
     */
    val openVideoId: StateFlow<String?> = _openVideoId.asStateFlow()

    /** 最近一次实际提交（用于结果重试）。 */
    private var submittedKeyword: String = ""

    /**
     * Only the latest job is referenced, so cancel reaches just that one; an earlier job that was
     * replaced without being cancelled keeps running.
     */
    private var suggestJob: Job? = null
    private var searchJob: Job? = null

    /**
     * Hot words are requested on construction so the HOT phase has content before any input.
     */
    init {
        loadHotWords()
    }

    // ── 热搜 ────────────────────────────────────────────────────────────────

    fun loadHotWords() {
        // Loading is flagged and the old error cleared before launching, so the UI shows a spinner
        // at once. No job handle is kept, so overlapping calls each write their own result when
        // they finish.
        _state.update { it.copy(hotLoading = true, hotError = null) }
        viewModelScope.launch {
            try {
                val list = vod.hotWords()
                _state.update { it.copy(hotLoading = false, hotWords = list) }
            } catch (t: CancellationException) {
                // Rethrowing keeps cancellation from being shown as an error; on the JVM,
                // coroutine cancellation uses this java.util.concurrent type, so the catch matches
                // it.
                throw t
            } catch (t: Throwable) {
                _state.update { it.copy(hotLoading = false, hotError = t.toUiMessage()) }
            }
        }
    }

    // ── 输入 / 联想（去抖）────────────────────────────────────────────────────

    /**
     * 输入框每次变化都调——取消上一个联想计时器（每键一击都重置），只有停下来
     * `SUGGEST_DEBOUNCE_MS` 后才去问服务端。空串回到热搜态、不打请求。**不自动
     * 提交搜索**——提交走 [submit]。
     */
    fun onQueryChange(text: String) {
        suggestJob?.cancel()
        searchJob?.cancel()   // 提交过程中改字也放弃未完成搜索
        // Whitespace-only input counts as blank and resets to HOT, while query keeps the raw text
        // so the field still shows what was typed.
        if (text.isBlank()) {
            _state.update {
                it.copy(
                    query = text,
                    phase = SearchPhase.HOT,
                    suggestions = emptyList(),
                    suggestLoading = false,
                    searching = false,
                    searchError = null,
                    results = emptyList(),
                    page = PAGE_START,
                    hasMore = false,
                    loadingMore = false,
                )
            }
            return
        }
        _state.update {
            it.copy(query = text, phase = SearchPhase.SUGGEST, suggestLoading = true, searching = false, searchError = null, loadingMore = false)
        }
        suggestJob = viewModelScope.launch {
            // delay is cancellable, so a keystroke inside the window stops this job before any
            // request. For example, if "a" then "ab" arrive 100 ms apart, only "ab" is fetched,
            // 220 ms after the second key.
            delay(SUGGEST_DEBOUNCE_MS)
            val list = try {
                vod.suggest(text)
            } catch (t: CancellationException) {
                throw t
            } catch (_: Throwable) {
                // 联想失败不外露，留空列表，不打断输入。
                emptyList()
            }
            // 只有用户输入仍停在这词上时才写回（否则手快改字会把上一词的候选覆盖）
            if (_state.value.query == text && _state.value.phase == SearchPhase.SUGGEST) {
                _state.update { it.copy(suggestLoading = false, suggestions = list) }
            }
        }
    }

    /** 输入框清空。状态机：回到热搜展示页。 */
    fun clearQuery() = onQueryChange("")

    /**
     * 提交搜索（默认用当前输入）。先落一条历史、再进结果页、发首页 page=1。
     * 空串忽略。
     */
    fun submit(keyword: String = _state.value.query) {
        // Trimming means "  cat " is stored in history and shown as "cat".
        val word = keyword.trim()
        if (word.isEmpty()) return
        suggestJob?.cancel()
        searchJob?.cancel()
        // Remembered so that retry in the RESULTS phase resubmits the word that was actually
        // searched.
        submittedKeyword = word
        recordHistory(word)
        _state.update {
            it.copy(
                query = word,
                phase = SearchPhase.RESULTS,
                suggestions = emptyList(),
                suggestLoading = false,
                searching = true,
                searchError = null,
                results = emptyList(),
                page = PAGE_START,
                hasMore = false,
                loadingMore = false,
            )
        }
        // No query check is needed here because onQueryChange and submit both cancel this job
        // before they change the query.
        searchJob = viewModelScope.launch {
            try {
                val result = vod.search(word, PAGE_START)
                _state.update {
                    it.copy(
                        searching = false,
                        searchError = null,
                        results = result.items,
                        page = result.page,
                        hasMore = result.hasMore,
                    )
                }
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                _state.update { it.copy(searching = false, searchError = t.toUiMessage()) }
            }
        }
    }

    /**
     * 结果页到底追加下一页（当前页号 + 1）。query/page 在发请求前快照绑定；
     * 飞行中查询发生变化 → 丢弃迟到追加；去重按 id。
     */
    fun loadMore() {
        val current = _state.value
        if (current.phase != SearchPhase.RESULTS) return
        // These guards block a second append while one is running and stop requests past the last
        // page. From page 2 with hasMore true, fetchPage is 3.
        if (current.searching || current.loadingMore || !current.hasMore) return
        val word = current.query
        val fetchPage = current.page + 1
        _state.update { it.copy(loadingMore = true) }
        searchJob = viewModelScope.launch {
            try {
                val result = vod.search(word, fetchPage)
                // This job is kept in searchJob, so submit and onQueryChange cancel it;
                // comparing the query snapshot also drops a page fetched for an earlier word.
                if (_state.value.query != word) {
                    _state.update { it.copy(loadingMore = false) }   // 已换词：丢迟到追加
                    return@launch
                }
                _state.update { st ->
                    val merged = (st.results + result.items).distinctBy { it.id }
                    st.copy(
                        loadingMore = false,
                        results = merged,
                        page = result.page,
                        hasMore = result.hasMore,
                    )
                }
            } catch (t: CancellationException) {
                throw t
            } catch (_: Throwable) {
                // 追加失败不打断已浏览列表，仅复位追加态防一直转。
                _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    /** 按当前相重试（热搜 / 联想 / 结果各走各的）。 */
    fun retry() {
        val s = _state.value
        when (s.phase) {
            SearchPhase.HOT -> loadHotWords()
            SearchPhase.SUGGEST -> onQueryChange(s.query)   // 重跑联想（仍在输入态）
            // ifBlank falls back to the visible query when nothing has been submitted yet.
            SearchPhase.RESULTS -> submit(submittedKeyword.ifBlank { s.query })
        }
    }

    // ── 跳播放页 ────────────────────────────────────────────────────────────

    fun openResult(video: Video) {
        _openVideoId.value = video.id
    }

    fun consumeOpenVideoId() {
        _openVideoId.value = null
    }

    // ── 本地搜索历史 ────────────────────────────────────────────────────────

    fun removeHistory(word: String) {
        viewModelScope.launch { history.remove(word) }
    }

    fun clearHistory() {
        viewModelScope.launch { history.clear() }
    }

    private fun recordHistory(word: String) {
        viewModelScope.launch { history.add(word) }
    }

    /**
     * Turns a failure into the text shown to the user. Known network and auth stages get fixed
     * wording, other cases use the exception's non-blank message, and everything else gets a
     * generic retry prompt.
     */
    private fun Throwable.toUiMessage(): String = when (this) {
        is HiveException -> when (stage) {
            HiveException.Stage.NETWORK -> "网络不给力，点我重试"
            HiveException.Stage.PROTO_DISABLED -> "搜索暂不可用：数据源未开启搜索能力（服务端 100016）"
            HiveException.Stage.UNAUTHORIZED -> "登录已失效，请重新登录"
            else -> message?.takeIf { it.isNotBlank() } ?: "搜索失败，点我重试"
        }
        is ApiException -> when (error) {
            ApiError.Network, ApiError.Timeout -> "网络不给力，点我重试"
            else -> message?.takeIf { it.isNotBlank() } ?: "搜索失败，点我重试"
        }
        else -> "搜索失败，点我重试"
    }

    /**
     * The first page number and the debounce window, shared by submit, loadMore and onQueryChange.
     */
    private companion object {
        /** 结果首页页号。 */
        const val PAGE_START = 1

        /** 联想去抖窗口（ms）——每键一击都重置，停下来 220 ms 才去问。 */
        const val SUGGEST_DEBOUNCE_MS = 220L
    }
}
