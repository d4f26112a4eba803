package com.garvefen.kankan.core.download

import android.net.Uri
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadManager(
    private val scope: CoroutineScope,
    private val filesDir: File,
) : DownloadRepository {

    internal val store = DownloadStore(filesDir)

    // 单任务生命周期状态：handles（存活集合）/ runningCount（已启动、尚未结束的任务数）
    private val handles = ConcurrentHashMap<String, TaskHandle>()
    private val runningCount = AtomicInteger(0)

    // 只保护 startPending()，避免并发扫描时突破 maxConcurrent。
    private val startMutex = Mutex()

    @Volatile
    internal var maxConcurrent = 2

    companion object {
        // 解析 Content-Range 头中 "/" 之后的总长度；非正数或无法解析时返回 null。
        private fun parseContentRangeTotal(header: String?): Long? {
            if (header.isNullOrBlank()) return null
            return header.substringAfter('/', "").trim().toLongOrNull()?.takeIf { it > 0L }
        }
    }

    private fun hlsPlaybackSpec(task: DownloadTask, dir: File): LocalPlaybackSpec? {
        val indexFile = File(dir, "index.m3u8")
        val liveFile = File(dir, "live.m3u8")
        val expectingSegments = dirHasHlsSegments(dir)
        // Priority: a non-empty index once completed, then live.m3u8 while active with segments on
        // disk, otherwise a snapshot of the live list.
        val playlistFile = when {
            task.status == DownloadStatus.COMPLETED && indexFile.exists() && indexFile.length() > 0L -> indexFile
            expectingSegments && task.status.isActive() && liveFile.exists() && liveFile.length() > 0L -> liveFile
            else -> ensureHlsSnapshot(dir) ?: return null
        }
        val kind = chooseLocalKind(task.status, true, true) ?: return null
        return LocalPlaybackSpec(
            taskId = task.id,
            logicalUrl = Uri.fromFile(playlistFile).toString(),
            sourceKind = "hls",
            videoTitle = task.videoTitle,
            episodeName = task.displayEpisodeName,
            kind = kind,
        )
    }

    private fun isMp4Family(task: DownloadTask, file: File): Boolean {
        // Locale.US keeps lowercasing independent of the device locale.
        val name = file.name.lowercase(Locale.US)
        val format = task.format.lowercase(Locale.US)
        return name.endsWith(".mp4") ||
            name.endsWith(".m4v") ||
            name.endsWith(".mov") ||
            format.contains("mp4") ||
            format.contains("mov")
    }

    private fun dirHasHlsSegments(dir: File): Boolean =
        dir.listFiles()
            ?.any { it.isFile && it.name.startsWith("seg") && it.length() > 0L }
            ?: false

    private fun ensureHlsSnapshot(dir: File): File? {
        val liveFile = File(dir, "live.m3u8")
        val snapshotFile = File(dir, "snapshot.m3u8")
        val hasExistingSnapshot = snapshotFile.exists() && snapshotFile.length() > 0L
        if (!liveFile.exists() || liveFile.length() <= 0L) {
            return snapshotFile.takeIf { hasExistingSnapshot }
        }

        val playlist = runCatching { liveFile.readText() }.getOrNull()
            ?: return snapshotFile.takeIf { hasExistingSnapshot }
        // A playlist without #EXT-X-ENDLIST is treated by HLS players as live and reloaded, so the
        // snapshot is closed off to play as a finished list.
        val normalized = if (playlist.lineSequence().any { it.trim() == "#EXT-X-ENDLIST" }) {
            playlist
        } else {
            playlist.trimEnd() + "\n#EXT-X-ENDLIST\n"
        }

        val existing = if (hasExistingSnapshot) {
            runCatching { snapshotFile.readText() }.getOrNull()
        } else {
            null
        }
        // An identical snapshot is not rewritten.
        if (existing == normalized) return snapshotFile
        runCatching { writeTextAtomically(snapshotFile, normalized) }
        // If the write failed, an earlier snapshot that still exists is returned; otherwise null.
        return snapshotFile.takeIf { it.exists() && it.length() > 0L }
    }

    private fun writeHlsSnapshotQuietly(taskId: String) {
        val task = store.task(taskId) ?: return
        if (!isHlsTask(task)) return
        runCatching { ensureHlsSnapshot(downloadTaskDir(filesDir, taskId)) }
    }

    /** 释放后台调度资源：取消所有在飞协程与 OkHttp call，关闭 scope。 */
    fun close() {
        // 为每个任务标记取消请求，并取消其当前 call。
        handles.values.forEach {
            it.cancelRequested.set(true)
            it.call.get()?.cancel()
        }
        handles.clear()
        runningCount.set(0)
        scope.cancel()
    }

    // ---- 调度 ----

    private suspend fun requeue(taskId: String, resetReparse: Boolean) {
        val task = store.task(taskId) ?: return
        // Completed or already active tasks are left alone, and a blank URL cannot be fetched.
        if (task.status == DownloadStatus.COMPLETED || task.isActive()) return
        if (task.url.isBlank()) return
        val resetTo = DownloadStatus.QUEUED
        patch(taskId) { current ->
            current.copy(
                status = resetTo,
                speedBytesPerSec = 0L,
                errorMessage = null,
                reparseCount = if (resetReparse) 0 else current.reparseCount,
                updatedAt = now(),
            )
        }
        startService()
        scheduleStart()
    }

    /** 无参同步入口：异步触发"尝试起新任务"。 */
    internal fun scheduleStart() {
        scope.launch { startPending() }
    }

    private suspend fun startPending() {
        startMutex.withLock {
            val cap = maxConcurrent
            val init = runningCount.get()
            // Returning inside withLock still releases the mutex.
            if (init >= cap) return   // 任务结束时 finishHandle() 会再次触发调度
            val candidates = store.snapshot()
                .filter { it.status == DownloadStatus.QUEUED && !handles.containsKey(it.id) }
                .sortedBy { it.id }
            val toStart = nextTasksToStart(candidates, init, cap)
            for (task in toStart) {
                val handle = TaskHandle(task.id)
                handles[task.id] = handle
                // 先计数，再 launch。
                runningCount.incrementAndGet()
                handle.job = scope.launch { runTask(handle) }
            }
        }
    }

    private fun finishHandle(handle: TaskHandle) {
        handles.remove(handle.id)
        // Floored at zero because close() resets the count while cancelled tasks may still reach
        // here and decrement.
        runningCount.set((runningCount.get() - 1).coerceAtLeast(0))
        scheduleStart()
    }
}
