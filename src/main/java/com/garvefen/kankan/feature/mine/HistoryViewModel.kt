/*
 * Keeps the history screen state in one StateFlow: a collector started in init mirrors the
 * repository's records into it, and the public methods drive the editing, selection and
 * clear-confirmation flags. Delete and clear call the repository in viewModelScope and reset
 * editing afterwards, and the shrunken list arrives back through that same collector.
 */
package com.garvefen.kankan.feature.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvefen.kankan.core.domain.HistoryRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 播放记录页：记录列表 + 管理（勾选 / 全选 / 删除 / 清空），状态驱动界面。
 *
 * 删除选中不需确认；清空全部需先确认。
 */
class HistoryViewModel(
    private val historyRepository: HistoryRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(HistoryUiState())
    val state: StateFlow<HistoryUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Runs for the lifetime of viewModelScope, and each emission also ends loading and
            // prunes selected ids whose records have vanished.
            historyRepository.observeAll().collect { records ->
                _state.update { s ->
                    s.copy(
                        records = records,
                        loading = false,
                        // 已删除的条目同步从选中集合里移除。
                        selected = s.selected.filter { id -> records.any { it.video.id == id } }.toSet(),
                    )
                }
            }
        }
    }

    /** 进入 / 退出管理模式（清空选中）。 */
    fun toggleEditing() = _state.update { it.copy(editing = !it.editing, selected = emptySet()) }

    fun toggleSelect(videoId: String) = _state.update { s ->
        val next = if (videoId in s.selected) s.selected - videoId else s.selected + videoId
        s.copy(selected = next)
    }

    /** 全选 / 取消全选。 */
    fun selectAll() = _state.update { s ->
        val all = s.records.map { it.video.id }.toSet()
        // Compares sizes only: with 3 records and 2 selected it selects all 3, and with all 3
        // selected it clears.
        s.copy(selected = if (s.selected.size == all.size) emptySet() else all)
    }

    /** 删除选中记录并退出管理模式。 */
    fun deleteSelected() {
        // The set is read before launching, so only ids selected at call time are removed, and an
        // empty set returns without leaving edit mode.
        val ids = _state.value.selected
        if (ids.isEmpty()) return
        viewModelScope.launch {
            ids.forEach { historyRepository.remove(it) }
            _state.update { s -> s.copy(editing = false, selected = emptySet()) }
        }
    }

    /** 发起清空已看记录（弹确认）。 */
    fun requestClear() = _state.update { it.copy(confirmClear = true) }

    /** 取消清空确认。 */
    fun cancelClear() = _state.update { it.copy(confirmClear = false) }

    /** 确认清空全部已看记录。 */
    fun clearAll() {
        viewModelScope.launch {
            historyRepository.clear()
            _state.update { it.copy(confirmClear = false, editing = false, selected = emptySet()) }
        }
    }
}
