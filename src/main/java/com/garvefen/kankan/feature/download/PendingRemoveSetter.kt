/*
 * Stores the given task in pendingRemove and replaces any task already there; it returns nothing
 * else.
 */
package com.garvefen.kankan.feature.download

import androidx.compose.runtime.MutableState
import com.garvefen.kankan.core.download.DownloadTask

internal class PendingRemoveSetter(
    private val pendingRemove: MutableState<DownloadTask?>,
) : Function1<DownloadTask, Unit> {
    override fun invoke(it: DownloadTask) {
        pendingRemove.value = it
    }
}
