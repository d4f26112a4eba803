package com.garvefen.kankan.core.download

import android.content.Context
import com.garvefen.kankan.core.domain.SettingsRepository
import com.garvefen.kankan.core.net.NetworkMonitor
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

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
            // For example "bytes 0-99/1234" gives 1234. A total of "*", a header with no '/', or a
            // value of 0 all give null.
            return header.substringAfter('/', "").trim().toLongOrNull()?.takeIf { it > 0L }
        }
    }

    private val appContext = context.applicationContext
    private val filesDir: File = appContext.filesDir
    internal val store = DownloadStore(appContext, json)

    override fun task(taskId: String): DownloadTask? = store.task(taskId)

    // 调度 —
    private val handles = ConcurrentHashMap<String, TaskHandle>()
    private val runningCount = AtomicInteger(0)
    private val startMutex = Mutex()
    @Volatile var maxConcurrent = 5

    override val tasks: StateFlow<List<DownloadTask>> = store.tasks

    init {
        DownloadRuntime.install(this)
        // 并发设置实时跟踪。
        scope.launch {
            settings.settings.collect { s ->
                maxConcurrent = s.maxConcurrentDownloads.coerceIn(1, 5)
                scheduleStart()
            }
        }
    }

    // ── 公共 API ───────────────────────────────────────────────

    override suspend fun enqueue(request: DownloadRequest): DownloadTask? {
        if (request.url.isBlank()) return null

        // 按 dedupeKey 去重：已有且未取消的任务直接复用。
        val existing = store.snapshot().find {
            // Canceled tasks are skipped, so the same dedupeKey can be enqueued again as a new
            // task.
            it.dedupeKey == request.dedupeKey && it.status != DownloadStatus.CANCELED
        }
        if (existing != null) {
            // 对于 failed/paused 任务：更新 URL + headers，然后重试（保持状态连贯）。
            if (existing.status == DownloadStatus.FAILED ||
                existing.status == DownloadStatus.PAUSED
            ) {
                // The patch must come before retry(), so the retry uses the new URL and headers
                // with a retry count of zero.
                patch(existing.id) {
                    it.copy(
                        url = request.url,
                        headers = request.headers,
                        format = request.format,
                        kind = request.kind,
                        error = null,
                        retryCount = 0,
                        updatedAtMs = now(),
                    )
                }
                retry(existing.id)
            }
            // Running or completed duplicates come back unchanged. If the store no longer holds
            // the task, the earlier snapshot is returned instead.
            return store.task(existing.id) ?: existing
        }

        val taskId = UUID.randomUUID().toString().replace("-", "")
        val task = request.toTask(taskId)
        // New tasks go at the front, so the list is newest first.
        store.update { listOf(task) + it }
        startService()
        scheduleStart()
        return store.task(taskId) ?: task
    }

    override fun pause(taskId: String) {
        val h = handles[taskId]
        if (h == null) {
            // 不在运行中——标记为 paused。
            scope.launch {
                patch(taskId) { t ->
                    if (t.isActive) t.copy(
                        status = DownloadStatus.PAUSED, speedBps = 0L, updatedAtMs = now(),
                    ) else t
                }
                store.flush()
                writeHlsSnapshotQuietly(taskId)
            }
            return
        }
        // The flag is set before the call is cancelled, so it is already visible when the
        // cancellation reaches the running download.
        h.pauseRequested.set(true)
        h.call.get()?.cancel()
        scope.launch {
            // Only active tasks become PAUSED. A task that finished or failed in the meantime
            // keeps its status.
            patch(taskId) { t ->
                t.copy(
                    status = if (t.isActive) DownloadStatus.PAUSED else t.status,
                    speedBps = 0L, updatedAtMs = now(),
                )
            }
            store.flush()
            writeHlsSnapshotQuietly(taskId)
        }
    }

}
