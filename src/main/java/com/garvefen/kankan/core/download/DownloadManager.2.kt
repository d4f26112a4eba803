package com.garvefen.kankan.core.download

import android.app.Application
import android.net.Uri
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class DownloadManager internal constructor(
    private val app: Application,
    private val client: OkHttpClient,
    private val sourceLookup: DownloadSourceLookup?,
    private val settings: SettingsRepository?,
    val unsafeBypass: Boolean,
) : DownloadRepository {

    /**
     * With SupervisorJob, one failing launch does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val filesDir: File = app.filesDir
    private val store = DownloadStore(filesDir)

    // taskId → 运行中句柄
    private val handles = ConcurrentHashMap<String, TaskHandle>()

    override fun resume(taskId: String) {
        scope.launch { requeue(taskId, resetReparse = false) }
    }

    override fun retry(taskId: String) {
        scope.launch { requeue(taskId, resetReparse = true) }
    }

    override fun cancel(taskId: String) {
        val old = handles[taskId]
        // The flag is set and the in-flight call cancelled first, so a blocked network read ends
        // promptly instead of waiting out its timeout.
        old?.cancelRequested?.set(true)
        old?.call?.get()?.cancel()
        scope.launch {
            patch(taskId) {
                it.copy(
                    status = DownloadStatus.CANCELED,
                    speedBps = 0L,
                    etaSeconds = null,
                    updatedAt = now(),
                )
            }
            store.flush()
            if (old == null) {
                deleteFiles(taskId)
            } else {
                // A live task may still be writing, so its files are cleaned only after its
                // coroutine completes; deleting them now could race with writes.
                old.job?.invokeOnCompletion {
                    // 任务协程结束后再清理文件
                    scope.launch { cleanupAfterCancel(taskId) }
                }
            }
        }
    }

    override fun remove(taskId: String) {
        val old = handles[taskId]
        old?.cancelRequested?.set(true)
        old?.call?.get()?.cancel()
        scope.launch {
            if (old != null) {
                // The record and files are dropped only after the running coroutine finishes, so
                // it cannot write to a removed task.
                old.job?.invokeOnCompletion {
                    // 任务协程结束后再删除记录和文件
                    scope.launch { removeTask(taskId) }
                }
            } else {
                removeTask(taskId)
            }
        }
    }

    override fun pauseAll() {
        store.snapshot().filter { it.status == DownloadStatus.RUNNING || it.status == DownloadStatus.QUEUED }
            .forEach { pause(it.id) }
    }

    override fun resumeAll() {
        store.snapshot().filter { it.status == DownloadStatus.PAUSED || it.status == DownloadStatus.FAILED }
            .forEach { resume(it.id) }
    }

    override fun cancelAll() {
        store.snapshot().filter { it.isActive || it.status == DownloadStatus.PAUSED }
            .forEach { cancel(it.id) }
    }

    override fun clearFinished() {
        // The ids are taken now, so tasks that finish after this call are kept.
        val terminal = store.snapshot().filter { it.status.let { s -> s.isTerminal } }.map { it.id }
        if (terminal.isEmpty()) return
        scope.launch {
            store.update { list -> list.filterNot { it.id in terminal } }
            terminal.forEach { deleteFiles(it) }
        }
    }

    override suspend fun estimate(request: DownloadRequest): DownloadEstimate =
        withContext(Dispatchers.IO) { estimateWith(request) }

    override fun taskStatus(taskId: String): DownloadStatus? = store.task(taskId)?.status

    override fun localPlaybackFor(vodId: String, sourceKey: String, episodeIndex: Int): LocalPlaybackSpec? {
        // The key has the form "vodId|sourceKey|episodeIndex", for example "42|src|3", and
        // cancelled tasks never match.
        val task = store.snapshot().firstOrNull { it.dedupeKey == "$vodId|$sourceKey|$episodeIndex" && it.status != DownloadStatus.CANCELED } ?: return null
        return localPlaybackForTask(task.id)
    }

    override fun localPlaybackForTask(taskId: String): LocalPlaybackSpec? {
        val task = store.task(taskId) ?: return null
        if (task.status == DownloadStatus.CANCELED) return null
        val dir = downloadTaskDir(filesDir, task.id)
        if (isHlsTask(task)) return hlsPlaybackSpec(task, dir)
        return progressivePlaybackSpec(task, dir)
    }

    private fun isHlsTask(task: DownloadTask): Boolean {
        // Any one of these four signals marks the task as HLS.
        return task.kind == DownloadKind.HLS ||
            task.format.equals("hls", ignoreCase = true) ||
            task.localMime.equals("hls", ignoreCase = true) ||
            task.localPath.endsWith(".m3u8", ignoreCase = true)
    }

    private fun progressivePlaybackSpec(task: DownloadTask, dir: File): LocalPlaybackSpec? {
        val files = dir.listFiles()?.filter { it.isFile && it.name.startsWith("video") && it.length() > 0L }.orEmpty()
        val finalFile = files.firstOrNull { !it.name.endsWith(".part") }
        val partFile = files.firstOrNull { it.name.endsWith(".part") }
        // 已完成优先取最终文件，未完成优先取 .part 文件
        val selected = if (task.status == DownloadStatus.COMPLETED) finalFile ?: partFile else partFile ?: finalFile
        val file = selected ?: return null
        val playbackKind = chooseLocalKind(task.status, file.length() > 0L, isImportPending = false) ?: return null
        // Only unfinished MP4 files need this check: they can play while downloading only when the
        // header comes before the media data.
        if (playbackKind != LocalPlaybackKind.COMPLETED && isMp4Family(task, file) && isFastStartMp4(file) != true) {
            Log.i("DownloadManager", "本地 MP4 不是 faststart，跳过边下边播: ${task.displayTitle}")
            return null
        }
        return LocalPlaybackSpec(
            taskId = task.id,
            uri = Uri.fromFile(file).toString(),
            format = task.localMime.ifBlank { task.format.ifBlank { "mp4" } },
            videoTitle = task.videoTitle,
            displayEpisodeName = task.displayEpisodeName,
            kind = playbackKind,
        )
    }

}
