package com.garvefen.kankan.core.download

import android.content.Context
import java.io.File
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import okhttp3.Call

class DownloadManager(context: Context) : DownloadRepository {

    private val appContext = context.applicationContext
    private val filesDir: File = appContext.filesDir
    private val store = DownloadStore(filesDir)

    // UI updates are throttled to 400 ms, speed is sampled every 500 ms and the
    // store is persisted at most every 3 s unless forced.
    private suspend fun emitProgress(
        handle: TaskHandle,
        downloadedBytes: Long,
        totalBytes: Long,
        doneSegments: Int = -1,
        totalSegments: Int = -1,
        force: Boolean = false,
    ) {
        val now = now()
        if (!force && now - handle.lastEmitAt < 400) return
        handle.lastEmitAt = now
        // A zero timestamp means there is no sample yet, so the first call only seeds the baseline
        // and reports no speed.
        if (handle.lastBytesAt == 0L) {
            handle.lastBytesAt = now
            handle.lastBytes = downloadedBytes
        } else {
            val dt = now - handle.lastBytesAt
            if (dt >= 500) {
                val db = downloadedBytes - handle.lastBytes
                // Bytes per second: 600,000 bytes over 600 ms gives 1,000,000. A negative delta,
                // such as after a restart from fewer bytes, keeps the previous speed but still
                // resets the baseline.
                if (db >= 0) handle.speed = db * 1000 / dt
                handle.lastBytes = downloadedBytes
                handle.lastBytesAt = now
            }
        }
        // A forced emit always persists, bypassing the 3 s limit.
        val persist = force || now - handle.lastPersistAt >= 3000
        if (persist) handle.lastPersistAt = now
        store.update(persist) { state ->
            state.map { task ->
                if (task.id == handle.id) {
                    task.copy(
                        status = if (task.status == DownloadStatus.QUEUED) {
                            DownloadStatus.RUNNING
                        } else {
                            task.status
                        },
                        totalBytes = if (totalBytes > 0) maxOf(totalBytes, downloadedBytes) else task.totalBytes,
                        downloadedBytes = downloadedBytes,
                        totalSegments = if (totalSegments >= 0) totalSegments else task.totalSegments,
                        doneSegments = if (doneSegments >= 0) doneSegments else task.doneSegments,
                        speed = handle.speed,
                        updatedAt = now,
                    )
                } else {
                    task
                }
            }
        }
    }

    private suspend fun markCompleted(taskId: String, file: File, mime: String, size: Long) {
        val rel = relativeToFiles(filesDir, file)
        patch(taskId) { task ->
            val total = size.takeIf { it > 0 } ?: task.downloadedBytes
            task.copy(
                status = DownloadStatus.COMPLETED,
                finalPath = rel,
                totalBytes = total,
                downloadedBytes = total,
                mimeType = mime,
                doneSegments = if (task.totalSegments > 0) task.totalSegments else task.doneSegments,
                speed = 0,
                message = null,
                updatedAt = now(),
            )
        }
        // Completion is flushed at once rather than waiting for the persist interval.
        store.flush()
    }

    private fun deleteFiles(taskId: String) {
        runCatching { downloadTaskDir(filesDir, taskId).deleteRecursively() }
    }

    private fun startService() {
        DownloadService.start(appContext)
    }

    private fun now(): Long = System.currentTimeMillis()

    private fun friendlyDownloadError(error: Throwable): String = when (error) {
        is DownloadHttpException -> when (error.status) {
            403, 410 -> "直链已过期（HTTP ${error.status}），点重试会重新解析地址"
            404 -> "视频地址不存在（HTTP 404）"
            416 -> "服务器不支持续传，删除后重新下载"
            else -> "服务器返回 HTTP ${error.status}"
        }
        is DownloadFailure -> error.message ?: "下载失败"
        is UnknownHostException -> "网络不可用，请检查网络后重试"
        is SocketTimeoutException -> "网络超时，请重试"
        else -> error.message?.takeIf { it.isNotBlank() } ?: "下载失败，请重试"
    }

    // The declared format wins over the URL's file extension.
    private fun progressiveExtension(task: DownloadTask): String {
        val format = task.format.lowercase(Locale.US)
        // Query and fragment are stripped first, so "a.flv?x=1" still matches ".flv".
        val urlPath = task.url.substringBefore('?').substringBefore('#').lowercase(Locale.US)
        // Format checks run before URL checks, and ".mov" is only ever taken from the URL.
        return when {
            "flv" in format -> ".flv"
            "mkv" in format -> ".mkv"
            "mp4" in format -> ".mp4"
            urlPath.endsWith(".flv") -> ".flv"
            urlPath.endsWith(".mkv") -> ".mkv"
            urlPath.endsWith(".mov") -> ".mov"
            else -> ".mp4"
        }
    }

    /**
     * These are thrown to stop a transfer and are told apart from real failures.
     */
    private class PauseSignal(message: String? = null) : Exception(message)
    private class CancelSignal : Exception()

    /**
     * Fields are atomic or volatile because control calls and the transfer coroutine touch them
     * from different threads.
     */
    private class TaskHandle(val id: String) {
        val pauseRequested = AtomicBoolean(false)
        val cancelRequested = AtomicBoolean(false)
        val call = AtomicReference<Call?>(null)

        @Volatile var job: Job? = null
        @Volatile var lastEmitAt = 0L
        @Volatile var lastPersistAt = 0L
        @Volatile var lastBytes = 0L
        @Volatile var lastBytesAt = 0L
        @Volatile var speed = 0L
    }

    private class HlsLivePlaylistWriter(
        private val file: File,
        private val initUri: String?,
        private val declaredTargetDurationSec: Int,
    ) {
        private val entries = mutableListOf<HlsLiveEntry>()

        fun restore(items: List<HlsLiveEntry>) {
            entries.clear()
            entries.addAll(items)
            write(false)
        }

        fun append(name: String, durationMs: Long) {
            entries += HlsLiveEntry(name, durationMs)
            write(false)
        }

        fun finish() = write(true)

        /**
         * Every write rewrites the whole playlist, and failures are ignored. Only finish passes
         * ended as true.
         */
        private fun write(ended: Boolean) {
            val playlist = buildHlsLivePlaylist(entries, initUri, ended, declaredTargetDurationSec)
            runCatching {
                file.writeTextAtomically(playlist)
            }
        }
    }

    companion object {
        /**
         * "bytes 0-99/1000" gives 1000. A missing slash, "*", or a non-positive total gives null.
         */
        private fun parseContentRangeTotal(header: String?): Long? {
            val afterSlash = header?.takeIf {
                !it.isNullOrBlank()
            }?.substringAfter('/', "")

            return afterSlash
                ?.trim()
                ?.toLongOrNull()
                ?.takeIf { it > 0 }
        }
    }
}
