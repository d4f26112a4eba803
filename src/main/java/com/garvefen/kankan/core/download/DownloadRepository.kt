/*
 * Contract for a store of download tasks. It exposes the task list as a StateFlow, looks tasks up
 * by id, and controls them singly or all at once. It also estimates requests and maps tasks or
 * episodes to local playback specs.
 */
package com.garvefen.kankan.core.download

import kotlinx.coroutines.flow.StateFlow

interface DownloadRepository {
    val tasks: StateFlow<List<DownloadTask>>
    fun task(taskId: String): DownloadTask?
    fun taskStatus(taskId: String): DownloadStatus?

    fun localPlaybackForTask(taskId: String): LocalPlaybackSpec?
    fun localPlaybackFor(vodId: String, sourceKey: String, episodeIndex: Int): LocalPlaybackSpec?

    fun localPlaybackSpecNow(taskId: String): LocalPlaybackSpec? = localPlaybackForTask(taskId)
    suspend fun enqueue(request: DownloadRequest): DownloadTask?
    fun pause(taskId: String)
    fun pauseAll()
    fun resume(taskId: String)
    fun resumeAll()
    fun retry(taskId: String)
    fun cancel(taskId: String)
    fun cancelAll()

    fun clearFinished()
    fun remove(taskId: String)

    suspend fun estimate(request: DownloadRequest): DownloadEstimate

    /**
     * By default this gives the same result as localPlaybackForTask, as does localPlaybackSpecNow.
     */
    suspend fun localPlaybackSpec(taskId: String): LocalPlaybackSpec? = localPlaybackForTask(taskId)
}
