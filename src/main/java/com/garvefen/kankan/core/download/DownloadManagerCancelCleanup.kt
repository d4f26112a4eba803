package com.garvefen.kankan.core.download

import kotlinx.coroutines.CoroutineScope

internal class DownloadManagerCancelCleanup(
    private val manager: DownloadManager,
    private val taskId: String,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Deletes the task's files; the scope argument is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        manager.deleteFiles(taskId)
    }
}
