package com.garvefen.kankan.feature.player

import com.garvefen.kankan.core.domain.WatchRecord
import kotlinx.coroutines.Job

internal suspend fun PlayerViewModel.saveHistory(previous: Job?, record: WatchRecord) {
    // Waits for the previous save so upserts land in call order.
    previous?.join()
    runCatching { container.history.upsert(record) }
}
