package com.garvefen.kankan.feature.player

import com.garvefen.kankan.core.domain.VideoDetail

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class ProgressiveDetailCollector(
    private val detailApplied: Ref.BooleanRef,
    private val viewModel: PlayerViewModel,
) : FlowCollector<VideoDetail> {
    override suspend fun emit(detail: VideoDetail) {
        val hasEpisodes = detail.playSources.any { it.episodes.isNotEmpty() }
        // Snapshots arriving before one with episodes are dropped; afterwards every snapshot, even
        // episode-less, goes to applyProgressiveSnapshot.
        if (!detailApplied.element && hasEpisodes) {
            detailApplied.element = true
            viewModel.applyFirstDetail(detail)
        } else if (detailApplied.element) {
            viewModel.applyProgressiveSnapshot(detail)
        }
    }
}
