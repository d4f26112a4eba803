/*
 * Keeps the favorites screen state in one StateFlow and in step with the repository. The init
 * collector is the only writer of items and loading, so deletions call remove and let the next
 * emission refresh the list. Selection methods change only selected and editing. requestRemove,
 * cancelRemove and confirmRemove drive a single-record confirm dialog through pendingRemove.
 */
package com.garvefen.kankan.feature.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvefen.kankan.core.domain.FavoriteRepository
import com.garvefen.kankan.core.domain.WatchRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 「我的收藏」页视图模型：收藏列表、多选删除，以及对单部收藏取消收藏并即时刷新。 */
class FavoritesViewModel(
    private val favoriteRepository: FavoriteRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(FavoritesUiState())
    val state: StateFlow<FavoritesUiState> = _state.asStateFlow()

    init {
        // 实时观察收藏列表；取消收藏后列表即时刷新；同步剔除已不存在的选中项
        viewModelScope.launch {
            favoriteRepository.observeAll().collect { list ->
                _state.update { s ->
                    val ids = list.map { it.video.id }.toSet()
                    // Selected ids whose record has left the list are dropped, so a selection of
                    // {a, b} becomes {a} once b is removed.
                    s.copy(loading = false, items = list, selected = s.selected.filter { it in ids }.toSet())
                }
            }
        }
    }

    /** 切换编辑态（进入/退出多选），同时清空已选 */
    fun toggleEditing() {
        _state.update { it.copy(editing = !it.editing, selected = emptySet()) }
    }

    /** 长按进入编辑态，并选中该部收藏 */
    fun beginEdit(videoId: String) {
        _state.update { it.copy(editing = true, selected = it.selected + videoId) }
    }

    /** 切换某部收藏的选中状态 */
    fun toggleSelect(videoId: String) {
        _state.update {
            val next = if (videoId in it.selected) it.selected - videoId else it.selected + videoId
            it.copy(selected = next)
        }
    }

    /** 全选/取消全选 */
    fun selectAll() {
        _state.update { s ->
            val allIds = s.items.map { it.video.id }.toSet()
            // Works as a toggle: with 3 items and 3 selected it clears, otherwise it selects all;
            // an empty list gives 0 == 0 and clears.
            s.copy(selected = if (s.selected.size == allIds.size) emptySet() else allIds)
        }
    }

    /** 删除已选收藏，成功后退出编辑态 */
    fun deleteSelected() {
        // The selection is read before launching, so later changes to it do not affect this
        // deletion.
        val ids = _state.value.selected
        if (ids.isEmpty()) return
        viewModelScope.launch {
            // Removals run one after another; if one throws, the rest are skipped and editing
            // stays on.
            ids.forEach { favoriteRepository.remove(it) }
            _state.update { it.copy(editing = false, selected = emptySet()) }
        }
    }

    /** 请求取消收藏：记住待删项，等确认 */
    fun requestRemove(record: WatchRecord) = _state.update { it.copy(pendingRemove = record) }

    /** 关闭确认弹窗，不删除 */
    fun cancelRemove() = _state.update { it.copy(pendingRemove = null) }

    /** 确认取消收藏（列表实时刷新）并清空待删项 */
    fun confirmRemove() {
        val pending = _state.value.pendingRemove ?: return
        viewModelScope.launch {
            favoriteRepository.remove(pending.video.id)
            // Cleared only after remove returns, so a throwing remove leaves the dialog's record
            // set.
            _state.update { it.copy(pendingRemove = null) }
        }
    }
}
