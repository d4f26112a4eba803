package com.garvefen.kankan.feature.player

import com.garvefen.kankan.core.domain.VideoDetail
import kotlinx.coroutines.flow.update

/**
 * 加载相关推荐：取详情里的 related；空时，
 * 退到“同分类/同类型”的分类列表（categoryVideos，回退 ranking），再空则退到首页。
 * 不会因 related 为空就让推荐区消失。
 */
private suspend fun PlayerViewModel.loadRecommendations(detail: VideoDetail) {
    // Each fallback below is wrapped in runCatching, so a failing source counts as empty and the
    // next one is tried.
    val base = detail.related.takeIf { it.isNotEmpty() } ?: run {
        val typeName = detail.video.typeName.ifBlank { detail.video.category }
        val cats = runCatching { vod.categories() }.getOrDefault(emptyList())
        // The blank checks matter because take(2) of a blank string is empty, and every string
        // contains "". "动作片" matches "动作" on the first two characters.
        val matched = cats.firstOrNull { c ->
            typeName.isNotBlank() && c.title.isNotBlank() &&
                (typeName.contains(c.title.take(2)) || c.title.contains(typeName.take(2)))
        }
        var list = if (matched != null) {
            runCatching { vod.categoryVideos(matched, 1).items }.getOrDefault(emptyList())
        } else emptyList()
        if (list.isEmpty()) {
            // Reached even when no category matched, so ranking may receive null.
            list = runCatching { vod.ranking(matched).map { it.video } }.getOrDefault(emptyList())
        }
        if (list.isEmpty()) {
            list = runCatching { vod.home(null).sections.flatMap { it.items } }.getOrDefault(emptyList())
        }
        list
    }
    val seen = mutableSetOf<String>()
    // Removes the current video and repeated ids before take(9), so up to nine distinct items
    // remain.
    val deduped = base
        .filter { it.id != detail.video.id && seen.add(it.id) }
        .take(9)
    _state.update { it.copy(recommendations = deduped) }
}
