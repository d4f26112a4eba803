/*
 * Callback that marks a download task as pending removal by storing it in shared nullable state,
 * replacing any earlier one.
 */
package com.garvefen.kankan.feature.download

import androidx.compose.runtime.MutableState
import com.garvefen.kankan.core.download.DownloadTask

internal class RequestRemove(
    private val pendingRemove: MutableState<DownloadTask?>,
) : (DownloadTask) -> Unit {
    override fun invoke(task: DownloadTask) {
        pendingRemove.value = task
    }
}
