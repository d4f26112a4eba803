package com.garvefen.kankan.feature.home

import com.garvefen.kankan.core.domain.WatchRecord
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ContinueWatchingCollector(
    private val model: HomeViewModel,
) : FlowCollector<List<WatchRecord>> {
    override suspend fun emit(value: List<WatchRecord>) {
        val mapped = value.map { model.toContinueWatching(it) }
        // Replaces the whole list on each emission, so an empty emission clears it.
        model._state.update { it.copy(continueWatching = mapped) }
    }
}
