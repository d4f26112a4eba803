package com.garvefen.kankan.core.download

import com.garvefen.kankan.core.domain.AppSettings
import com.garvefen.kankan.core.domain.normalizeDownloadConcurrency
import kotlinx.coroutines.flow.FlowCollector

/** Applies the configured download concurrency and re-runs scheduling. */
internal class DownloadManagerSettingsCollector(private val manager: DownloadManager) : FlowCollector<AppSettings> {

    override suspend fun emit(value: AppSettings) {
        // Set the limit before scheduleStart so that scheduling run sees the new value.
        manager.maxConcurrent = normalizeDownloadConcurrency(value.downloadConcurrent)
        manager.scheduleStart()
    }
}
