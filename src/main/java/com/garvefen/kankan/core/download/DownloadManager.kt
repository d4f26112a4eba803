/*
 * Runs a download queue that keeps every task's state in one shared store and moves each task
 * through QUEUED, RUNNING and then PAUSED, FAILED, CANCELED or COMPLETED. Public calls such as
 * enqueue, resume and retry mark a task QUEUED and call scheduleStart. startPending then launches
 * one worker coroutine per free slot, tracked by handles and runningCount. runTask checks the
 * network gate, runs either a single Range-resumable progressive fetch or a segment-by-segment HLS
 * fetch with AES-128 decryption, and turns the outcome into a status; finishHandle frees the slot
 * and schedules again. Pause and cancel only set flags on the TaskHandle and cancel its in-flight
 * call, and the worker reacts to them. Local playback picks the final file, the .part file, or one
 * of the live, index or snapshot playlists.
 */
package com.garvefen.kankan.core.download

import android.content.Context
import android.net.Uri
import android.util.Log
import com.garvefen.kankan.core.domain.SettingsRepository
import com.garvefen.kankan.core.domain.normalizeDownloadConcurrency
import com.garvefen.kankan.core.net.DownloadGate
import com.garvefen.kankan.core.net.NetworkMonitor
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * [DownloadRepository] 的实现。
 *
 * 存储布局：任务目录（[downloadTaskDir]）内含 `video<ext>`（完成后）或 `video<ext>.part`（下载中）。
 */
class DownloadManager(
    context: Context,
    json: Json,
    private val network: NetworkMonitor,
    private val settings: SettingsRepository,
    private val client: OkHttpClient = createDownloadHttpClient(),
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO,
    ),
) : DownloadRepository {

    companion object {
        private const val AES_KEY_SIZE = 16
        private const val BUFFER_SIZE = 65536
        private const val DEFAULT_HLS_BANDWIDTH = 2000000L
        private const val DEFAULT_UA =
            "Mozilla/5.0 (Linux; Android 14; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
        private const val GATE_CHECK_EVERY = 5
        private const val GATE_CHECK_EVERY_BUFFERS = 128
        private const val MAX_REPARSE = 1
        private const val PROGRESS_EMIT_MS = 400L
        private const val PROGRESS_PERSIST_MS = 3000L
        private const val SPEED_SAMPLE_MS = 500L
        private const val TAG = "DownloadManager"

        // 解析 Content-Range 头中 '/' 之后的总长度；为空、无法解析或不大于 0 时返回 null。
        private fun parseContentRangeTotal(header: String?): Long? {
            if (header.isNullOrBlank()) return null
            return header.substringAfter('/', "").trim().toLongOrNull()?.takeIf { it > 0L }
        }
    }

    /**
     * Both the files directory and the service start use the application context, never the one
     * passed in.
     */
    private val appContext = context.applicationContext
    private val filesDir: File = appContext.filesDir
    internal val store = DownloadStore(appContext, json)

    override fun task(taskId: String): DownloadTask? = store.task(taskId)

    // 调度 —
    private val handles = ConcurrentHashMap<String, TaskHandle>()
    /**
     * Counts launched workers. startPending increments it before launching, and finishHandle
     * decrements it with a floor of 0.
     */
    private val runningCount = AtomicInteger(0)

    // 只保护 startPending()，避免并发扫描时突破 maxConcurrent。
    private val startMutex = Mutex()
    /**
     * Written by the settings collector and read once at the start of each startPending pass.
     */
    @Volatile var maxConcurrent = 5

    override val tasks: StateFlow<List<DownloadTask>> = store.tasks

    init {
        DownloadRuntime.install(this)
        // 并发设置实时跟踪。
        scope.launch {
            // Each settings emission triggers a scheduling pass, so raising the limit starts
            // queued tasks at once. Lowering it never stops running workers; it only blocks new
            // starts until runningCount drops below the cap.
            settings.settings.collect { s ->
                maxConcurrent = normalizeDownloadConcurrency(s.downloadConcurrent)
                scheduleStart()
            }
        }
    }

    // ── 公共 API ───────────────────────────────────────────────

    override suspend fun enqueue(request: DownloadRequest): DownloadTask? {
        // A blank URL creates no task and returns null.
        if (request.url.isBlank()) return null

        // 按 dedupeKey 去重：已有且未取消的任务直接复用。
        val existing = store.snapshot().find {
            it.dedupeKey == request.dedupeKey && it.status != DownloadStatus.CANCELED
        }
        if (existing != null) {
            // 对于 failed/paused 任务：更新 URL + headers，然后重试（保持状态连贯）。
            if (existing.status == DownloadStatus.FAILED ||
                existing.status == DownloadStatus.PAUSED
            ) {
                // Only FAILED or PAUSED duplicates take the new URL, headers, format and kind.
                // Queued, running or completed duplicates are returned unchanged.
                patch(existing.id) {
                    it.copy(
                        url = request.url,
                        headers = request.headers,
                        format = request.format,
                        kind = request.kind,
                        error = null,
                        reparseCount = 0,
                        updatedAt = now(),
                    )
                }
                // retry works asynchronously, so the task returned below may still show the
                // patched FAILED or PAUSED status instead of QUEUED.
                retry(existing.id)
            }
            return store.task(existing.id) ?: existing
        }

        // Gives a 32-character hex id, which is also used to locate the task's directory.
        val taskId = UUID.randomUUID().toString().replace("-", "")
        val task = request.toTask(taskId)
        // New tasks are prepended to the list.
        store.update { listOf(task) + it }
        startService()
        scheduleStart()
        return store.task(taskId) ?: task
    }

    override fun pause(taskId: String) {
        val h = handles[taskId]
        // No worker exists, so only tasks for which isActive holds become PAUSED; paused, failed
        // or completed tasks stay as they are.
        if (h == null) {
            // 不在运行中——标记为 paused。
            scope.launch {
                patch(taskId) { t ->
                    if (t.isActive) t.copy(
                        status = DownloadStatus.PAUSED, speedBytesPerSec = 0L, updatedAt = now(),
                    ) else t
                }
                store.flush()
                writeHlsSnapshotQuietly(taskId)
            }
            return
        }
        // The flag is set before the call is canceled, so when the canceled call throws in the
        // worker, runTask's catch sees pauseRequested and records PAUSED instead of FAILED.
        h.pauseRequested.set(true)
        h.call.get()?.cancel()
        scope.launch {
            // Runs while the worker may still be unwinding; the worker's own PauseSignal or
            // exception branch also writes PAUSED.
            patch(taskId) { t ->
                t.copy(
                    status = if (t.isActive) DownloadStatus.PAUSED else t.status,
                    speedBytesPerSec = 0L, updatedAt = now(),
                )
            }
            store.flush()
            writeHlsSnapshotQuietly(taskId)
        }
    }

    override fun resume(taskId: String) {
        // Keeps reparseCount, so an HLS task that already used its one 403/410 reparse will not
        // get another.
        scope.launch { requeue(taskId, resetReparse = false) }
    }

    override fun retry(taskId: String) {
        // Resets reparseCount to 0, which allows runHls one more reparse attempt.
        scope.launch { requeue(taskId, resetReparse = true) }
    }

    override fun cancel(taskId: String) {
        val old = handles[taskId]
        // The worker checks the flag in checkAbort or in its exception branch, where it deletes
        // files instead of recording a failure.
        old?.cancelRequested?.set(true)
        old?.call?.get()?.cancel()
        scope.launch {
            patch(taskId) {
                it.copy(
                    status = DownloadStatus.CANCELED,
                    speedBytesPerSec = 0L,
                    updatedAt = now(),
                )
            }
            store.flush()
            // With no worker, the directory is deleted at once. Otherwise deletion waits for the
            // job to end, so files are not removed while the worker is still writing them.
            if (old == null) {
                deleteFiles(taskId)
            } else {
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
            // With a live worker, the record and files are removed only after its job completes,
            // so the worker's last writes land before the cleanup.
            if (old != null) {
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
        // Each matching task goes through pause, so tasks with and without workers take their
        // usual paths.
        store.snapshot().filter { it.status == DownloadStatus.RUNNING || it.status == DownloadStatus.QUEUED }
            .forEach { pause(it.id) }
    }

    override fun resumeAll() {
        // FAILED tasks go through resume as well, which keeps their reparseCount.
        store.snapshot().filter { it.status == DownloadStatus.PAUSED || it.status == DownloadStatus.FAILED }
            .forEach { resume(it.id) }
    }

    override fun cancelAll() {
        // Includes PAUSED tasks, which have no worker, so their directories are deleted
        // immediately by cancel.
        store.snapshot().filter { it.isActive || it.status == DownloadStatus.PAUSED }
            .forEach { cancel(it.id) }
    }

    override fun clearFinished() {
        // The task ids are captured synchronously, and the removal and file deletion run later on
        // the scope.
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

    /** Deletes the task's files; called once its coroutine has ended. */
    private fun cleanupAfterCancel(taskId: String) {
        deleteFiles(taskId)
    }

    /** Drops the task from the store and deletes its files. */
    private suspend fun removeTask(taskId: String) {
        store.update { list -> list.filter { it.id != taskId } }
        deleteFiles(taskId)
    }

    /** Estimates a download; any failure yields an empty estimate. */
    private fun estimateWith(request: DownloadRequest): DownloadEstimate {
        return try {
            // Chooses the estimate path from request.kind only.
            if (request.kind == DownloadKind.HLS) {
                estimateHls(request)
            } else {
                estimateProgressive(request)
            }
        } catch (throwable: Throwable) {
            DownloadEstimate()
        }
    }

    override fun localPlaybackFor(vodId: String, sourceKey: String, episodeIndex: Int): LocalPlaybackSpec? {
        // The key has the form "vodId|sourceKey|episodeIndex", for example vod "42", source "a",
        // episode 3 gives "42|a|3". It must match the dedupeKey stored on the task.
        val task = store.snapshot().firstOrNull { it.dedupeKey == "$vodId|$sourceKey|$episodeIndex" && it.status != DownloadStatus.CANCELED } ?: return null
        return localPlaybackForTask(task.id)
    }

    override fun localPlaybackForTask(taskId: String): LocalPlaybackSpec? {
        val task = store.task(taskId) ?: return null
        // A canceled task never offers local playback, even if its files are still on disk.
        if (task.status == DownloadStatus.CANCELED) return null
        val dir = downloadTaskDir(filesDir, task.id)
        if (isHlsTask(task)) return hlsPlaybackSpec(task, dir)
        return progressivePlaybackSpec(task, dir)
    }

    /**
     * Any one signal is enough. downloadHlsOnce writes localMime "hls" and kind HLS, and
     * markCompleted stores the index.m3u8 path, so a task it has touched is recognised even if its
     * declared format says otherwise.
     */
    private fun isHlsTask(task: DownloadTask): Boolean {
        return task.kind == DownloadKind.HLS ||
            task.format.equals("hls", ignoreCase = true) ||
            task.localMime.equals("hls", ignoreCase = true) ||
            task.localPath.endsWith(".m3u8", ignoreCase = true)
    }

    private fun progressivePlaybackSpec(task: DownloadTask, dir: File): LocalPlaybackSpec? {
        // Only non-empty files whose names start with "video" count, so a .part file that exists
        // but is still empty is ignored.
        val files = dir.listFiles()?.filter { it.isFile && it.name.startsWith("video") && it.length() > 0L }.orEmpty()
        val finalFile = files.firstOrNull { !it.name.endsWith(".part") }
        val partFile = files.firstOrNull { it.name.endsWith(".part") }
        // 已完成优先取最终文件，未完成优先取 .part 文件
        val selected = if (task.status == DownloadStatus.COMPLETED) finalFile ?: partFile else partFile ?: finalFile
        val file = selected ?: return null
        // hasBytes is always true here because empty files were filtered out, so the result
        // depends only on status.
        val playbackKind = chooseLocalKind(task.status, file.length() > 0L, isHls = false) ?: return null
        // For unfinished MP4, M4V or MOV content, playback is offered only when isFastStartMp4
        // returns true. An undecided result of null also refuses playback. FLV and MKV files skip
        // this check.
        if (playbackKind != LocalPlaybackKind.COMPLETED && isMp4Family(task, file) && isFastStartMp4(file) != true) {
            Log.i("DownloadManager", "本地 MP4 不是 faststart，跳过边下边播: ${task.displayTitle}")
            return null
        }
        return LocalPlaybackSpec(
            taskId = task.id,
            url = Uri.fromFile(file).toString(),
            format = task.localMime.ifBlank { task.format.ifBlank { "mp4" } },
            title = task.videoTitle,
            episodeName = task.displayEpisodeName,
            kind = playbackKind,
        )
    }

    private fun hlsPlaybackSpec(task: DownloadTask, dir: File): LocalPlaybackSpec? {
        val indexFile = File(dir, "index.m3u8")
        val liveFile = File(dir, "live.m3u8")
        val expectingSegments = dirHasHlsSegments(dir)
        // Priority is the completed index.m3u8, then live.m3u8 while the task is active and
        // segments exist, then a snapshot with ENDLIST built from live.m3u8.
        val playlistFile = when {
            task.status == DownloadStatus.COMPLETED && indexFile.exists() && indexFile.length() > 0L -> indexFile
            expectingSegments && task.status.isActive && liveFile.exists() && liveFile.length() > 0L -> liveFile
            else -> ensureHlsSnapshot(dir) ?: return null
        }
        // Canceled tasks have already returned null above, so the isHls branch of chooseLocalKind
        // is not reached with CANCELED here.
        val kind = chooseLocalKind(task.status, true, true) ?: return null
        return LocalPlaybackSpec(
            taskId = task.id,
            url = Uri.fromFile(playlistFile).toString(),
            format = "hls",
            title = task.videoTitle,
            episodeName = task.displayEpisodeName,
            kind = kind,
        )
    }

    private fun isMp4Family(task: DownloadTask, file: File): Boolean {
        val name = file.name.lowercase(Locale.US)
        val format = task.format.lowercase(Locale.US)
        // Both the file name and the declared format are checked, so a ".bin" file with format
        // "video/mp4" still counts as MP4.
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

    /**
     * Copies live.m3u8 into snapshot.m3u8 and adds ENDLIST if it is missing, so a player treats
     * the downloaded part as a finished playlist. When live.m3u8 is missing, empty or unreadable,
     * an existing non-empty snapshot is returned as is.
     */
    private fun ensureHlsSnapshot(dir: File): File? {
        val liveFile = File(dir, "live.m3u8")
        val snapshotFile = File(dir, "snapshot.m3u8")
        val hasExistingSnapshot = snapshotFile.exists() && snapshotFile.length() > 0L
        if (!liveFile.exists() || liveFile.length() <= 0L) {
            return snapshotFile.takeIf { hasExistingSnapshot }
        }

        val playlist = runCatching { liveFile.readText() }.getOrNull()
            ?: return snapshotFile.takeIf { hasExistingSnapshot }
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
        // Leaves the file untouched when its content is already identical.
        if (existing == normalized) return snapshotFile
        runCatching { writeTextAtomically(snapshotFile, normalized) }
        // Write errors are swallowed, so this can return an older snapshot that is still on disk.
        return snapshotFile.takeIf { it.exists() && it.length() > 0L }
    }

    /**
     * Called after a pause or failure so that a paused HLS task has a playable snapshot. Non-HLS
     * tasks and any error are ignored.
     */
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
        // Clears the handle map and the counter so no stale slots remain. scope.cancel then stops
        // every worker and the settings collector.
        handles.clear()
        runningCount.set(0)
        scope.cancel()
    }

    // ---- 调度 ----

    private suspend fun requeue(taskId: String, resetReparse: Boolean) {
        val task = store.task(taskId) ?: return
        // Completed tasks and tasks for which isActive holds are left alone, so a repeated resume
        // or retry does not queue a task twice.
        if (task.status == DownloadStatus.COMPLETED || task.isActive) return
        // A task without a URL cannot be requeued.
        if (task.url.isBlank()) return
        val resetTo = DownloadStatus.QUEUED
        patch(taskId) { current ->
            current.copy(
                status = resetTo,
                speedBytesPerSec = 0L,
                error = null,
                reparseCount = if (resetReparse) 0 else current.reparseCount,
                updatedAt = now(),
            )
        }
        startService()
        scheduleStart()
    }

    /** 无参同步入口：异步触发"尝试起新任务"。 */
    internal fun scheduleStart() {
        // Callers need not suspend. Overlapping passes are serialized by startMutex inside
        // startPending.
        scope.launch { startPending() }
    }

    private suspend fun startPending() {
        startMutex.withLock {
            // The cap and running count are read once, so a settings change during the pass
            // applies to the next pass.
            val cap = maxConcurrent
            val init = runningCount.get()
            if (init >= cap) return   // 任务结束时 finishHandle() 会再次触发调度
            val candidates = store.snapshot()
                .filter { it.status == DownloadStatus.QUEUED && !handles.containsKey(it.id) }
                .sortedWith(DownloadManagerCreatedAtComparator())
            // For example, cap 5, 3 running and 4 candidates start the first 2 in comparator
            // order.
            val toStart = nextTasksToStart(candidates, init, cap)
            for (task in toStart) {
                val handle = TaskHandle(task.id)
                // The handle is registered before launch, so pause or cancel can reach the task
                // even before runTask starts.
                handles[task.id] = handle
                // 先计数，再 launch。
                runningCount.incrementAndGet()
                handle.job = scope.launch { runTask(handle) }
            }
        }
    }

    private fun finishHandle(handle: TaskHandle) {
        // Each exit of runTask reaches this, which frees the slot and starts another pass to fill
        // it.
        handles.remove(handle.id)
        runningCount.updateAndGet { (it - 1).coerceAtLeast(0) }
        scheduleStart()
    }

    private suspend fun runTask(handle: TaskHandle) {
        var task = store.task(handle.id)
        // The status is read again because the task may have been paused, canceled or removed
        // between selection and start.
        if (task == null || task.status != DownloadStatus.QUEUED) { finishHandle(handle); return }

        // 调度前已请求暂停/取消：直接落状态，不再启动
        if (handle.pauseRequested.get() || handle.cancelRequested.get()) {
            // A cancel request wins over a pause request when both are set.
            patch(task.id) {
                it.copy(
                    status = if (handle.cancelRequested.get()) DownloadStatus.CANCELED
                    else DownloadStatus.PAUSED,
                    speedBytesPerSec = 0L,
                    updatedAt = now(),
                )
            }
            finishHandle(handle); return
        }

        try {
            // 调度前的网络门禁：不可用→PAUSED 且 error 写可读占位；查询失败按放行处理
            val gate = runCatching { network.downloadGate() }.getOrDefault(DownloadGate.ALLOWED)
            if (gate != DownloadGate.ALLOWED) {
                patch(task.id) {
                    it.copy(
                        status = DownloadStatus.PAUSED,
                        speedBytesPerSec = 0L,
                        error = network.gateMessage(gate),
                        updatedAt = now(),
                    )
                }
                store.flush()
                // Returning here still runs the finally block, which releases the slot.
                return
            }

            // 网络放行：清掉残留门禁占位
            patch(task.id) { it.copy(status = DownloadStatus.RUNNING, error = null, updatedAt = now()) }

            // Dispatches on the kind stored before the download; downloadHlsOnce later writes kind
            // HLS itself.
            if (task.kind == DownloadKind.HLS) runHls(handle, task)
            else runProgressive(handle, task)
        } catch (e: PauseSignal) {
            // PauseSignal comes from checkAbort or from a gate check. A gate check carries its
            // message, while a plain pause uses the default text.
            patch(task.id) {
                it.copy(
                    status = DownloadStatus.PAUSED,
                    speedBytesPerSec = 0L,
                    error = e.message ?: "已暂停",
                    updatedAt = now(),
                )
            }
            store.flush()
            writeHlsSnapshotQuietly(task.id)
        } catch (e: CancelSignal) {
            // cancel has already written CANCELED, so only the directory needs deleting here.
            deleteFiles(task.id)
        } catch (e: CancellationException) {
            // 协程取消必须再抛出，以免落入下面的失败分支
            throw e
        } catch (e: Throwable) {
            // 取消/暂停引起的异常不记为失败
            when {
                // A call canceled by pause or cancel usually surfaces as an IOException, so the
                // flags decide what the error means.
                handle.cancelRequested.get() -> {
                    deleteFiles(task.id)
                }
                handle.pauseRequested.get() -> {
                    patch(task.id) {
                        it.copy(status = DownloadStatus.PAUSED, speedBytesPerSec = 0L, updatedAt = now())
                    }
                }
                else -> {
                    Log.w("DownloadManager", "下载失败: ${task.displayTitle}", e)
                    patch(task.id) {
                        it.copy(
                            status = DownloadStatus.FAILED,
                            speedBytesPerSec = 0L,
                            error = friendlyDownloadError(e),
                            updatedAt = now(),
                        )
                    }
                }
            }
            store.flush()
            // A canceled task's files were just deleted, so no snapshot is written for it.
            if (!handle.cancelRequested.get()) {
                writeHlsSnapshotQuietly(task.id)
            }
        } finally {
            // Clears the registered call so later pause or cancel requests do not act on a
            // finished call.
            handle.call.set(null)
            finishHandle(handle)
        }
    }

    private suspend fun runProgressive(handle: TaskHandle, task: DownloadTask) {
        val dir = downloadTaskDir(filesDir, task.id).apply { mkdirs() }
        val ext = progressiveExtension(task)
        val part = File(dir, "video$ext.part")
        val target = File(dir, "video$ext")
        // 已存在则直接视为完成。
        if (target.exists() && target.length() > 0) {
            markCompleted(task.id, target, ext.removePrefix("."), target.length())
            return
        }

        // 续传：以当前 .part 长度为准，保证 Range 首字节与本地末字节一致。
        val resumeFrom = if (part.exists()) part.length() else 0L
        val builder = Request.Builder().url(task.url).headers(headersOf(task.headers)).get()
        // For example, a 1,048,576-byte .part file sends "Range: bytes=1048576-".
        if (resumeFrom > 0) builder.header("Range", "bytes=$resumeFrom-")
        val call = client.newCall(builder.build())
        handle.call.set(call)   // 登记当前 call
        try {
            call.execute().use { response ->
                val code = response.code
                // Non-2xx codes such as 403, 404 or 416 become DownloadHttpException, which
                // friendlyDownloadError turns into a message.
                if (code !in 200..299) throw DownloadHttpException(code, "HTTP $code")
                // 206 = 接受续传；其他 2xx = 服务器忽略 Range，需从头覆盖。
                val resuming = code == 206 && resumeFrom > 0
                // When the server answers 200 to a Range request, the old .part is deleted and
                // writing starts again at 0.
                val startOffset = if (resuming) resumeFrom else { if (part.exists()) part.delete(); 0L }
                val body = response.body
                // 优先 Content-Range 的 total（续传时 Content-Length 仅是剩余长度）。
                val contentLength = body.contentLength()
                // For example, resuming at 1000: "Content-Range: bytes 1000-4999/5000" gives 5000.
                // Without that header, 206 with Content-Length 4000 gives 1000+4000. A 200 with
                // length 5000 gives 5000. Unknown length gives 0, and emitProgress then keeps the
                // stored total.
                val total = parseContentRangeTotal(response.header("Content-Range"))
                    ?: when {
                        code == 206 && contentLength > 0 -> startOffset + contentLength
                        contentLength > 0 -> contentLength
                        else -> 0L
                    }
                var received = startOffset
                emitProgress(handle, received, total, force = true)
                // Mode "rw" creates the file if it is missing. seek places writing right after the
                // resumed bytes, or at 0 when starting over.
                RandomAccessFile(part, "rw").use { sink ->
                    sink.seek(startOffset)
                    body.byteStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        var bytesRead: Int
                        var chunkTick = 0
                        // read returns -1 at end of stream. Zero-length reads are skipped without
                        // checks.
                        while (input.read(buffer).also { bytesRead = it } >= 0) {
                            if (bytesRead == 0) continue
                            // 每块检查是否中止；每 128 块再检查一次网络闸门。
                            checkAbort(handle)
                            chunkTick++
                            if (chunkTick % 128 == 0) {
                                val gate = network.downloadGateNow()
                                if (gate != DownloadGate.ALLOWED) throw PauseSignal(network.gateMessage(gate))
                            }
                            // Writing comes after the abort and gate checks, so a chunk read when
                            // a pause arrives is dropped. Resume fetches it again from the .part
                            // length.
                            sink.write(buffer, 0, bytesRead)
                            received += bytesRead
                            emitProgress(handle, received, total)
                        }
                    }
                }

                // 没有收到任何数据 —— 当作失败而不是写一个 0 字节文件。
                if (received <= 0L) throw DownloadFailure("服务器没有返回视频数据")
                // A pause or cancel that arrives at the very end keeps the .part file instead of
                // completing.
                checkAbort(handle)
                // .part → 终文件重命名；重命名失败时回退为复制。
                if (!part.renameTo(target)) {
                    part.copyTo(target, overwrite = true)
                    part.delete()
                }
                markCompleted(task.id, target, ext.removePrefix("."), received)
            }
        } finally {
            // compareAndSet clears the slot only if it still holds this call.
            handle.call.compareAndSet(call, null)  // 结束后清理登记的 call
        }
    }

    /**
     * Downloads an HLS task. If the server refuses the stream link with 403 or 410, the task is
     * marked as re-parsed and the download is retried once.
     */
    private suspend fun runHls(handle: TaskHandle, task: DownloadTask) {
        try {
            downloadHlsOnce(handle, task)
        } catch (err: DownloadHttpException) {
            // The count is read from the store, not from the worker's copy, so the one-time limit
            // holds across runs.
            val current = store.task(task.id) ?: task
            val expiredLink = err.status == 403 || err.status == 410
            // Only 403 or 410, with reparseCount below 1 and no pause or cancel pending, allows a
            // second attempt. Any other error is passed on to runTask.
            val canReparse = expiredLink &&
                current.reparseCount < 1 &&
                !handle.cancelRequested.get() &&
                !handle.pauseRequested.get()

            if (!canReparse) throw err

            // The increment is stored before the second attempt, so resume, which keeps the count,
            // cannot trigger another reparse.
            patch(task.id) {
                it.copy(reparseCount = it.reparseCount + 1, updatedAt = now())
            }

            val retryTask = current.copy(reparseCount = current.reparseCount + 1)
            // Errors from this second attempt are passed on to runTask uncaught.
            downloadHlsOnce(handle, retryTask)
        }
    }

    /**
     * 下载一条 HLS 视频流：解析播放列表（支持直接传分集 m3u8、也支持传主播放列表——自动选最高码率分支），
     * 逐片拉到任务目录；有 AES-128 加密的分片用对应密钥解密后再落盘，最后写出本地 index.m3u8。
     */
    private suspend fun downloadHlsOnce(handle: TaskHandle, task: DownloadTask) {
        val dir = downloadTaskDir(filesDir, task.id)
        dir.mkdirs()

        // finalUrl is the address after redirects, and it is passed to the parser as the base for
        // the playlist's URIs.
        val (text, finalUrl) = fetchPlaylistText(task.url, task.headers, handle)
        var pickedLabel = ""
        val media = if (HlsPlaylistParser.isMaster(text)) {
            val variants = HlsPlaylistParser.parseMaster(text, finalUrl)
            if (variants.isEmpty()) throw DownloadFailure("HLS 主播放列表里没有可用码率")
            // Picks the highest bandwidth; with ties, maxByOrNull keeps the first.
            val picked = variants.maxByOrNull { it.bandwidth } ?: variants.first()
            // The label is the resolution if present, otherwise the bandwidth in Kbps, so
            // 2,500,000 gives "2500 Kbps".
            pickedLabel = picked.resolution?.takeIf { it.isNotBlank() }
                ?: if (picked.bandwidth > 0) "${picked.bandwidth / 1000} Kbps" else ""
            val (vText, vFinal) = fetchPlaylistText(picked.url, task.headers, handle)
            HlsPlaylistParser.parseMedia(vText, vFinal)
        } else {
            HlsPlaylistParser.parseMedia(text, finalUrl)
        }

        // All of these checks run before any file is written, so unsupported streams fail without
        // leaving segments behind.
        if (media.segments.isEmpty()) throw DownloadFailure("播放列表里没有可分片下载的内容")
        if (!media.hasEndList) throw DownloadFailure("这是直播 / 未结束的 HLS（缺少 ENDLIST），暂不支持下载")
        if (media.segments.any { it.key?.method == HlsKeyMethod.SAMPLE_AES }) {
            throw DownloadFailure("该视频使用 SAMPLE-AES 加密，暂不支持离线下载")
        }
        if (media.segments.any { it.key?.method == HlsKeyMethod.OTHER }) {
            throw DownloadFailure("该视频使用了暂不支持的加密方式")
        }
        if (media.segments.any { it.key?.method == HlsKeyMethod.AES_128 && it.key.uri.isBlank() }) {
            throw DownloadFailure("AES-128 加密缺少密钥地址")
        }

        val total = media.segments.size
        // 先把任务标记为 HLS，并写入总片数和所选码率标签。
        patch(task.id) {
            it.copy(
                localMime = "hls",
                kind = DownloadKind.HLS,
                totalSegments = total,
                qualityLabel = pickedLabel.ifBlank { it.qualityLabel },
                updatedAt = now(),
            )
        }

        // 一片一片落盘：保持原始分集顺序。
        // fMP4/CMAF 的 m4s 续片依赖 init 分片，因此 init 段先于媒体片单独下载。
        // TS 片命名为 seg00000.ts。
        val hasFragmentedMp4 = media.segments.any { it.initSegment != null }
        // If any segment has an init map, every media segment is named .m4s.
        val mediaExt = if (hasFragmentedMp4) "m4s" else "ts"
        // Names depend only on the segment index, for example index 7 gives "seg00007.ts". A later
        // run therefore maps each segment to the same file and can skip it.
        val localSegmentNames = media.segments.mapIndexed { index, _ ->
            "seg%05d.%s".format(Locale.US, index, mediaExt)
        }

        // init 分片按 URL 去重，依次命名为 init00000.mp4…，并记下首次出现时所用的密钥。
        val initUrlToLocalName = linkedMapOf<String, String>()
        val initUrlToKey = mutableMapOf<String, HlsKey?>()
        for (segment in media.segments) {
            val init = segment.initSegment
            if (init != null && !initUrlToLocalName.containsKey(init.url)) {
                initUrlToLocalName[init.url] = "init%05d.mp4".format(Locale.US, initUrlToLocalName.size)
                // Each init segment is decrypted with the key of the first segment that references
                // it.
                initUrlToKey[init.url] = segment.key
            }
        }
        val localInitNames = media.segments.map { segment ->
            segment.initSegment?.let { initUrlToLocalName[it.url] }
        }
        // Keys are cached per run by key URI, so each key is fetched once.
        val keyCache = mutableMapOf<String, ByteArray>()
        var cumBytes = 0L
        initUrlToLocalName.forEach { (initUrl, localName) ->
            checkAbort(handle)
            val initFile = File(dir, localName)
            // An existing init file is reused and its size is counted toward progress.
            if (initFile.exists() && initFile.length() > 0L) {
                cumBytes += initFile.length()
                return@forEach
            }
            val initRef = media.segments.firstNotNullOfOrNull { it.initSegment?.takeIf { ref -> ref.url == initUrl } }
                ?: return@forEach
            var data = fetchBytes(initUrl, task.headers, initRef.byteRange, handle)
            initUrlToKey[initUrl]?.takeIf { it.method == HlsKeyMethod.AES_128 }?.let { key ->
                data = decryptAes(data, key, 0L, keyCache, task.headers, handle)
            }
            initFile.writeBytes(data)
            cumBytes += data.size
        }

        // 已落盘的片算作已完成，其字节数计入进度。
        var actuallyDownloadedSegments =
            localSegmentNames.count { File(dir, it).let { file -> file.exists() && file.length() > 0L } }
        cumBytes += localSegmentNames.sumOf { File(dir, it).length() }
        patch(task.id) {
            it.copy(
                totalSegments = total,
                doneSegments = actuallyDownloadedSegments,
            )
        }
        // A total of 0 leaves the stored totalBytes unchanged. force makes this first report
        // bypass throttling and persist.
        emitProgress(handle, cumBytes, 0L, actuallyDownloadedSegments, total, true)

        // live.m3u8 随下载追加已落盘的分片。
        val livePlaylistWriter = HlsLivePlaylistWriter(
            file = File(dir, "live.m3u8"),
            initUri = localInitNames.firstNotNullOfOrNull { it },
            declaredTargetDurationSec = media.targetDurationSec,
        )
        // Restores the entries for segments already on disk, in playlist order, so live.m3u8 is
        // valid before new downloads start.
        livePlaylistWriter.restore(
            media.segments.mapIndexedNotNull { index, segment ->
                val localName = localSegmentNames[index]
                val file = File(dir, localName)
                if (file.exists() && file.length() > 0L) {
                    HlsLiveEntry(localName, segment.durationMs)
                } else {
                    null
                }
            },
        )

        for ((index, seg) in media.segments.withIndex()) {
            checkAbort(handle)
            // 每 5 片查一次门闸。
            if (index % 5 == 0) checkGate(handle)
            val segName = localSegmentNames[index]
            val segFile = File(dir, segName)
            // 已经存在且大小 > 0 的分片视为完整。
            if (segFile.exists() && segFile.length() > 0) continue
            var bytes = fetchBytes(seg.url, task.headers, seg.byteRange, handle)
            seg.key?.takeIf { it.method == HlsKeyMethod.AES_128 }?.let { key ->
                bytes = decryptAes(bytes, key, seg.sequence, keyCache, task.headers, handle)
            }
            segFile.writeBytes(bytes)
            actuallyDownloadedSegments += 1
            cumBytes += bytes.size
            // A segment is appended only after its file is written, so live.m3u8 lists only
            // segments on disk.
            livePlaylistWriter.append(segName, seg.durationMs)
            emitProgress(handle, cumBytes, 0L, actuallyDownloadedSegments, total)
        }

        // A pause or cancel after the last segment stops the task before index.m3u8 is written.
        checkAbort(handle)

        // 收尾 live.m3u8，再写出 index.m3u8 作为本地播放源。
        livePlaylistWriter.finish()
        val localFile = File(dir, "index.m3u8")
        localFile.writeText(buildLocalPlaylist(media, localSegmentNames, localInitNames))

        // The size counts every file in the directory, playlists and init files included.
        val totalBytes = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        markCompleted(task.id, localFile, "hls", totalBytes)
    }

    /** 网络条件不允许下载时以暂停信号中止。 */
    private suspend fun checkGate(handle: TaskHandle) {
        val gate = network.downloadGateNow()
        if (gate != DownloadGate.ALLOWED) throw PauseSignal(network.gateMessage(gate))
    }

    /** 检查取消/暂停请求。 */
    private fun checkAbort(handle: TaskHandle) {
        // Cancel is checked first, so it wins when both flags are set.
        if (handle.cancelRequested.get()) throw CancelSignal()
        if (handle.pauseRequested.get()) throw PauseSignal()
    }

    // region 网络

    private fun fetchPlaylistText(url: String, headers: Map<String, String>, handle: TaskHandle): Pair<String, String> {
        val request = Request.Builder().url(url).headers(headersOf(headers)).get().build()
        val call = client.newCall(request)
        // The call is registered so pause or cancel can interrupt the playlist fetch.
        handle.call.set(call)
        return try {
            call.execute().use { response ->
                if (response.code !in 200..299) throw DownloadHttpException(response.code, "HTTP ${response.code}")
                // Returns the body and the URL after redirects, which serves as the base for
                // relative entries.
                response.body.string() to response.request.url.toString()
            }
        } finally {
            handle.call.compareAndSet(call, null)
        }
    }

    private fun fetchBytes(url: String, headers: Map<String, String>, range: HlsByteRange?, handle: TaskHandle): ByteArray {
        val builder = Request.Builder().url(url).headers(headersOf(headers)).get()
        if (range != null) {
            val offset = range.offset ?: 0L
            // For example, length 1000 at offset 500 gives "bytes=500-1499". A missing offset
            // means 0.
            builder.header("Range", "bytes=$offset-${offset + range.length - 1}")
        }
        val call = client.newCall(builder.build())
        handle.call.set(call)
        return try {
            call.execute().use { response ->
                if (response.code !in 200..299) throw DownloadHttpException(response.code, "HTTP ${response.code}")
                // The whole segment is read into memory before it is written.
                val bytes = response.body.bytes()
                // A short ranged body is rejected; a longer one is accepted as is.
                if (range != null && bytes.size < range.length) throw DownloadFailure("分片数据不完整，请重试")
                bytes
            }
        } finally {
            handle.call.compareAndSet(call, null)
        }
    }

    /** AES-128 解密（CBC + PKCS7）。IV 优先用 m3u8 提供，否则按媒体序号。 */
    private suspend fun decryptAes(
        encrypted: ByteArray,
        key: HlsKey,
        sequence: Long,
        keyCache: MutableMap<String, ByteArray>,
        headers: Map<String, String>,
        handle: TaskHandle,
    ): ByteArray {
        // The key fetch uses the task headers and also registers its call, so a pause can
        // interrupt it.
        val aesKey = keyCache.getOrPut(key.uri) { fetchBytes(key.uri, headers, null, handle) }
        // An AES-128 key must be exactly 16 bytes.
        if (aesKey.size != 16) throw DownloadFailure("AES-128 密钥长度异常")
        val iv = ivFor(key.ivHex, sequence)
        val result = runCatching {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), IvParameterSpec(iv))
            cipher.doFinal(encrypted)
        }
        // Any cipher error, such as a bad padding from a wrong key or IV, becomes a
        // DownloadFailure.
        return result.getOrElse { throw DownloadFailure("分片解密失败（AES-128），请重试") }
    }

    private fun ivFor(explicit: String?, sequence: Long): ByteArray {
        val cleaned = explicit?.removePrefix("0x")?.removePrefix("0X")?.trim().orEmpty()
        // Only an explicit IV of exactly 32 hex digits after removing "0x" is used. Any other
        // length falls back to the sequence number.
        if (cleaned.length == 32) {
            return ByteArray(16) { cleaned.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        }
        val iv = ByteArray(16)
        var value = sequence
        // Writes the sequence number big-endian into the last 8 bytes, leaving the rest 0. For
        // example, 258 ends with 0x01, 0x02.
        for (i in 15 downTo 0) {
            iv[i] = (value and 0xFF).toByte()
            value = value ushr 8
        }
        return iv
    }

    private fun headersOf(headers: Map<String, String>) = Headers.Builder()
        .set(
            "User-Agent",
            "Mozilla/5.0 (Linux; Android 14; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36",
        )
        .set("Accept", "*/*")
        .set("Accept-Encoding", "identity")
        .apply {
            // Caller headers replace the defaults, including User-Agent. Blank names or values are
            // skipped.
            headers.forEach { (name, value) ->
                if (name.isNotBlank() && value.isNotBlank()) set(name, value)
            }
        }
        .build()

    // endregion

    // region 预估大小

    /** 预估渐进文件大小：先问 Content-Length（HEAD），再用 Range 从 Content-Range 拿总长。 */
    internal fun estimateProgressive(request: DownloadRequest): DownloadEstimate {
        // HEAD counts only when the status is 200 to 399 and the length is positive. Exceptions
        // reach estimateWith, which returns an empty estimate.
        client.newCall(Request.Builder().url(request.url).headers(headersOf(request.headers)).head().build())
            .execute().use { response ->
                if (response.code in 200..399) response.body.contentLength().takeIf { it > 0 }?.let { return DownloadEstimate(bytes = it) }
            }
        // A single-byte Range GET exposes the full length through Content-Range. A server that
        // ignores Range answers with the full Content-Length instead.
        client.newCall(
            Request.Builder().url(request.url).headers(headersOf(request.headers))
                .header("Range", "bytes=0-0").get().build(),
        ).execute().use { response ->
            parseContentRangeTotal(response.header("Content-Range"))?.let { return DownloadEstimate(bytes = it) }
            response.body.contentLength().takeIf { it > 0 }?.let { return DownloadEstimate(bytes = it) }
        }
        return DownloadEstimate()
    }

    /** 预估 HLS 大小：时长×码率/8；无码率时按 2Mbps 假设。 */
    internal fun estimateHls(request: DownloadRequest): DownloadEstimate {
        val (text, base) = fetchTextForEstimate(request.url, request.headers)
        // For example, 600,000 ms at the default 2,000,000 bps gives 600 × 2,000,000 / 8 =
        // 150,000,000 bytes.
        var bandwidth = 2_000_000L
        val playlist = if (HlsPlaylistParser.isMaster(text)) {
            // A master playlist with no variants gives an empty estimate.
            val best = HlsPlaylistParser.parseMaster(text, base).maxByOrNull { it.bandwidth }
                ?: return DownloadEstimate()
            best.bandwidth.takeIf { it > 0 }?.let { bandwidth = it }
            val (mediaText, mediaBase) = fetchTextForEstimate(best.url, request.headers)
            HlsPlaylistParser.parseMedia(mediaText, mediaBase)
        } else {
            HlsPlaylistParser.parseMedia(text, base)
        }
        val durationMs = playlist.segments.sumOf { it.durationMs }
        if (durationMs <= 0L) return DownloadEstimate()
        val bytes = (durationMs / 1000.0 * bandwidth / 8.0).toLong()
        return DownloadEstimate(bytes = bytes.takeIf { it > 0 }, durationMs = durationMs)
    }

    /**
     * Same as fetchPlaylistText but without a handle, so estimates cannot be canceled through a
     * task.
     */
    private fun fetchTextForEstimate(url: String, headers: Map<String, String>): Pair<String, String> {
        val request = Request.Builder().url(url).headers(headersOf(headers)).get().build()
        client.newCall(request).execute().use { response ->
            if (response.code !in 200..299) throw DownloadHttpException(response.code, "HTTP ${response.code}")
            return response.body.string() to response.request.url.toString()
        }
    }

    // endregion

    // region 基础

    private suspend fun patch(taskId: String, persist: Boolean = true, transform: (DownloadTask) -> DownloadTask) {
        // Only the matching id is transformed, so an unknown id leaves the list unchanged.
        store.update(persist) { list -> list.map { if (it.id == taskId) transform(it) else it } }
    }

    // endregion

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
        // The first call only records a baseline, so speed stays 0 until at least 500 ms have
        // passed.
        if (handle.lastBytesAt == 0L) {
            handle.lastBytesAt = now
            handle.lastBytes = downloadedBytes
        } else {
            val dt = now - handle.lastBytesAt
            if (dt >= 500) {
                val db = downloadedBytes - handle.lastBytes
                // For example, 1,500,000 bytes over 600 ms gives 2,500,000 B/s. A negative delta
                // keeps the old speed but moves the baseline.
                if (db >= 0) handle.speed = db * 1000 / dt
                handle.lastBytes = downloadedBytes
                handle.lastBytesAt = now
            }
        }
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
                        speedBytesPerSec = handle.speed,
                        updatedAt = now,
                    )
                } else {
                    task
                }
            }
        }
    }

    private suspend fun markCompleted(taskId: String, file: File, mime: String, size: Long) {
        // The stored path is relative to the files directory.
        val rel = relativeToFiles(filesDir, file)
        patch(taskId) { task ->
            val total = size.takeIf { it > 0 } ?: task.downloadedBytes
            task.copy(
                status = DownloadStatus.COMPLETED,
                localPath = rel,
                totalBytes = total,
                downloadedBytes = total,
                localMime = mime,
                doneSegments = if (task.totalSegments > 0) task.totalSegments else task.doneSegments,
                speedBytesPerSec = 0,
                error = null,
                updatedAt = now(),
            )
        }
        store.flush()
    }

    private fun deleteFiles(taskId: String) {
        // Deleting the whole task directory removes segments, playlists and .part files alike;
        // errors are ignored.
        runCatching { downloadTaskDir(filesDir, taskId).deleteRecursively() }
    }

    private fun startService() {
        DownloadService.start(appContext)
    }

    private fun now(): Long = System.currentTimeMillis()

    private fun friendlyDownloadError(error: Throwable): String = when (error) {
        is DownloadHttpException -> when (error.status) {
            // 403 and 410 share one message that points to retry, which matches the reparse
            // allowed in runHls.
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
        val urlPath = task.url.substringBefore('?').substringBefore('#').lowercase(Locale.US)
        // For example, format "" with URL ".../a.FLV?x=1" gives ".flv". ".mov" comes only from the
        // URL, and unknown inputs give ".mp4".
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
     * Private exceptions used only to unwind a worker; runTask catches them.
     */
    private class PauseSignal(message: String? = null) : Exception(message)
    private class CancelSignal : Exception()

    /**
     * Shared between the worker and the threads calling pause, cancel or close, which is why its
     * fields are atomic or volatile. The last* fields and speed hold emitProgress throttling
     * state.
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

    /**
     * Rewrites the whole live.m3u8 on every restore, append and finish. Write errors are ignored,
     * so the download continues even if the playlist is stale.
     */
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

        private fun write(ended: Boolean) {
            val playlist = buildHlsLivePlaylist(entries, initUri, ended, declaredTargetDurationSec)
            runCatching {
                writeTextAtomically(file, playlist)
            }
        }
    }
}

/**
 * Redirects are followed, so a playlist's final URL can differ from the requested one.
 */
fun createDownloadHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(30, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
    .followRedirects(true)
    .followSslRedirects(true)
    .build()

/**
 * Builds the `live.m3u8` snapshot for an in-progress HLS download.
 * The playlist is of type `EVENT` and starts at `MEDIA-SEQUENCE:0`; `#EXT-X-ENDLIST` is appended
 * only when [ended] is true.
 *
 * `#EXT-X-TARGETDURATION` is the rounded-up duration of the longest entry, with
 * [declaredTargetDurationSec] as a floor and never less than 1.
 *
 * With an [initUri] the playlist declares `VERSION:6` and an `EXT-X-MAP` for the init segment;
 * otherwise it declares `VERSION:3`.
 */
internal fun buildHlsLivePlaylist(
    entries: List<HlsLiveEntry>,
    initUri: String? = null,
    ended: Boolean = false,
    declaredTargetDurationSec: Int = 0,
): String {
    // For example, a longest entry of 6,200 ms gives (6200+999)/1000 = 7, while a declared 10
    // raises it to 10. No entries gives 0, which the floor lifts to 1.
    val recordedTarget = ((entries.maxOfOrNull { it.durationMs } ?: 0L) + 999) / 1000
    val targetDurationSec = maxOf(1, declaredTargetDurationSec, recordedTarget.toInt())
    val version = if (initUri != null) 6 else 3
    val sb = StringBuilder(entries.size * 24 + 96)
    sb.append("#EXTM3U\n#EXT-X-VERSION:").append(version)
        .append("\n#EXT-X-TARGETDURATION:").append(targetDurationSec)
        .append("\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:EVENT\n")
    if (initUri != null) sb.append("#EXT-X-MAP:URI=\"").append(initUri).append("\"\n")
    for (e in entries) {
        // Negative durations are clamped to 0, and 4,004 ms is written as "4.004".
        sb.append("#EXTINF:").append(String.format(Locale.US, "%.3f", e.durationMs.coerceAtLeast(0) / 1000.0)).append(",\n")
        sb.append(e.name).append('\n')
    }
    if (ended) sb.append(ENDLIST_TAG).append('\n')
    return sb.toString()
}

internal const val HLS_LIVE_PLAYLIST = "live.m3u8"

/** Writes via a temp file and rename so readers never see a half-written document. */
@Throws(IOException::class)
private fun writeTextAtomically(target: File, text: String) {
    // The temp file sits next to the target so the rename stays within one directory.
    val tmp = File(target.parentFile, target.name + ".tmp")
    tmp.writeText(text)
    if (!tmp.renameTo(target)) {
        // renameTo failed — fall back to a direct write rather than losing the doc.
        target.writeText(text)
        tmp.delete()
    }
}

fun chooseLocalKind(
    status: DownloadStatus?,
    hasBytes: Boolean,
    isHls: Boolean,
): LocalPlaybackKind? {
    // Without bytes or a status there is nothing to play, so null.
    if (!hasBytes || status == null) return null
    return when (status) {
        DownloadStatus.COMPLETED -> LocalPlaybackKind.COMPLETED
        DownloadStatus.RUNNING, DownloadStatus.QUEUED -> LocalPlaybackKind.STREAMING
        DownloadStatus.PAUSED, DownloadStatus.FAILED -> LocalPlaybackKind.PARTIAL
        // A canceled HLS task gives null, while a canceled progressive file can still be played as
        // partial.
        DownloadStatus.CANCELED -> if (isHls) null else LocalPlaybackKind.PARTIAL
    }
}

fun nextTasksToStart(
    queued: List<DownloadTask>,
    running: Int,
    limit: Int,
): List<DownloadTask> {
    // For example, limit 5 with 3 running allows 2. Negative inputs are treated as 0.
    val available = limit.coerceAtLeast(0) - running.coerceAtLeast(0)
    if (available <= 0) return emptyList()
    // Non-QUEUED entries are filtered again, and input order is kept.
    return queued.asSequence().filter { it.status == DownloadStatus.QUEUED }.take(available).toList()
}

/**
 * True/false for whether a local MP4 has `moov` before `mdat` (fast-start). Bounded to the first
 * [scanBytes] bytes (1 MiB by default); null when the file is not enough to decide or is not ISO/MP4.
 */
fun isFastStartMp4(file: File, scanBytes: Int = MP4_SCAN_BYTES): Boolean? {
    if (!file.isFile) return null
    val total = file.length()
    if (total < 8L) return null
    // Reads at most scanBytes into memory. A box that ends beyond this window ends the loop with
    // null.
    val toRead = minOf(total, scanBytes.toLong()).toInt()
    if (toRead < 8) return null
    val data = ByteArray(toRead)
    val read = runCatching {
        RandomAccessFile(file, "r").use { raf ->
            var n = 0
            while (n < toRead) {
                val r = raf.read(data, n, toRead - n)
                if (r <= 0) break
                n += r
            }
            n
        }
    }.getOrElse { return null }
    if (read < 8) return null

    var pos = 0L
    var top = true
    while (pos + 8 <= read) {
        val headerOff = pos.toInt()
        var size = readUInt32(data, headerOff)
        val type = String(data, headerOff + 4, 4, Charsets.ISO_8859_1)
        // Only the first box must be a known top-level type; later boxes are not checked.
        if (top && type !in MP4_TOP_LEVEL_BOXES) return null
        var header = 8L
        // A size of 1 means a 64-bit size follows the type, and a size of 0 means the box runs to
        // the end of the file.
        if (size == 1L) {
            if (pos + 16 > read) return null
            size = readUInt64(data, headerOff + 8)
            header = 16L
        } else if (size == 0L) {
            size = total - pos
        }
        // For example, ftyp of 32 bytes then moov at offset 32 gives true, while mdat met first
        // gives false.
        when (type) {
            "moov" -> return true
            "mdat" -> return false
        }
        // A size smaller than its own header cannot be valid, so the scan stops undecided.
        if (size < header) return null
        pos += size
        top = false
    }
    return null
}

// ── internals ───────────────────────────────────────────────────────────
private fun readUInt32(data: ByteArray, offset: Int): Long =
    ((data[offset].toLong() and 0xFF) shl 24) or
        ((data[offset + 1].toLong() and 0xFF) shl 16) or
        ((data[offset + 2].toLong() and 0xFF) shl 8) or
        (data[offset + 3].toLong() and 0xFF)

/**
 * Combines two big-endian 32-bit halves.
 */
private fun readUInt64(data: ByteArray, offset: Int): Long =
    (readUInt32(data, offset) shl 32) or readUInt32(data, offset + 4)

private const val MP4_SCAN_BYTES = 1024 * 1024

/**
 * Used only to check the type of the first box.
 */
private val MP4_TOP_LEVEL_BOXES = setOf(
    "ftyp", "styp", "moov", "mdat", "free", "skip", "wide", "pnot", "uuid", "meta",
    "mfra", "sidx", "moof", "prft", "emsg", "ssix",
)

private const val HLS_INDEX_PLAYLIST = "index.m3u8"
private const val HLS_SEGMENT_PREFIX = "seg"
private const val ENDLIST_TAG = "#EXT-X-ENDLIST"

internal const val HLS_SNAPSHOT_PLAYLIST = "snapshot.m3u8"
private const val PROGRESSIVE_PREFIX = "video"
private const val PART_SUFFIX = ".part"
