/*
 * Stores a download concurrency in settings only after passing it through
 * normalizeDownloadConcurrency.
 */
package com.garvefen.kankan.feature.download

import com.garvefen.kankan.core.domain.SettingsRepository
import com.garvefen.kankan.core.domain.normalizeDownloadConcurrency

internal suspend fun updateDownloadConcurrency(
    settings: SettingsRepository,
    value: Int,
) {
    // Only downloadConcurrent is replaced; every other settings field is copied unchanged.
    settings.update { it.copy(downloadConcurrent = normalizeDownloadConcurrency(value)) }
}
