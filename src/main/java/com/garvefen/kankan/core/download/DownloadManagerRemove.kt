package com.garvefen.kankan.core.download

import kotlinx.coroutines.CoroutineScope

/** Waits for the running job, drops the task from the store and deletes its files. */
internal class DownloadManagerRemove(
    private val handle: DownloadManager.TaskHandle?,
    private val manager: DownloadManager,
    private val taskId: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Waits for the job to finish before the task and its files go; without a handle nothing
        // is awaited.
        handle?.job?.join()
        manager.store.update { list -> list.filter { it.id != taskId } }
        manager.deleteFiles(taskId)
    }
}
