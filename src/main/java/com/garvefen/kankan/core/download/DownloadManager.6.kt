package com.garvefen.kankan.core.download

class DownloadManager(
    val store: DownloadStore,
) : DownloadRepository {
    /**
     * Downloads an HLS task. If the server refuses the stream link with 403 or 410, the task is
     * marked as re-parsed and the download is retried once.
     */
    private suspend fun runHls(handle: TaskHandle, task: DownloadTask) {
        try {
            downloadHlsOnce(handle, task)
        } catch (err: DownloadHttpException) {
            // Read the stored copy so that a reparse already counted there is seen.
            val current = store.task(task.id) ?: task
            val expiredLink = err.status == 403 || err.status == 410
            // Retry only while the stored count is below one, and never once cancel or pause is
            // requested.
            val canReparse = expiredLink &&
                current.reparseCount < 1 &&
                !handle.cancelRequested.get() &&
                !handle.pauseRequested.get()

            if (!canReparse) throw err

            patch(task.id) {
                it.copy(reparseCount = it.reparseCount + 1, updatedAt = now())
            }

            val retryTask = current.copy(reparseCount = current.reparseCount + 1)
            // A failure here propagates uncaught, so there is no second retry.
            downloadHlsOnce(handle, retryTask)
        }
    }

}
