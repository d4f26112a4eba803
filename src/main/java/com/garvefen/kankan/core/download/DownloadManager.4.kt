package com.garvefen.kankan.core.download

import android.content.Context
import android.util.Log
import com.garvefen.kankan.core.net.DownloadGate
import com.garvefen.kankan.core.net.NetworkMonitor
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject

class DownloadManager @Inject constructor(
    private val network: NetworkMonitor,
    @ApplicationContext private val context: Context,
    private val store: DownloadStore,
) : DownloadRepository {

    /**
     * The message becomes lastError on pause. Without one, "已暂停" is used.
     */
    private class PauseSignal(message: String? = null) : Exception(message)

    private class CancelSignal : Exception()

    companion object {
        /**
         * Takes the total after '/', so "bytes 0-99/1000" gives 1000. A missing slash, "*", or a
         * total of zero or less gives null.
         */
        private fun parseContentRangeTotal(header: String?): Long? {
            val h = header ?: return null
            if (h.isBlank()) return null
            val total = h.substringAfter('/', missingDelimiterValue = "").trim().toLongOrNull()
            return total?.takeIf { it > 0L }
        }
    }

    private suspend fun runTask(handle: TaskHandle) {
        var task = store.task(handle.id)
        // A missing or non-QUEUED task only releases its handle and keeps its stored state.
        if (task == null || task.status != DownloadStatus.QUEUED) { finishHandle(handle); return }

        // 调度前已请求暂停/取消：直接落状态，不再启动
        if (handle.pauseRequested.get() || handle.cancelRequested.get()) {
            // If both flags are set, cancel wins over pause.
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
            // 调度前的网络门禁：不可用→PAUSED 且 lastError 写可读占位；查询失败按放行处理
            val gate = runCatching { network.downloadGate() }.getOrDefault(DownloadGate.ALLOWED)
            if (gate != DownloadGate.ALLOWED) {
                patch(task.id) {
                    it.copy(
                        status = DownloadStatus.PAUSED,
                        speedBytesPerSec = 0L,
                        lastError = network.gateMessage(gate),
                        updatedAt = now(),
                    )
                }
                // Flushes so the paused state and gate message are persisted before returning.
                store.flush()
                return
            }

            // 网络放行：清掉残留门禁占位
            patch(task.id) { it.copy(status = DownloadStatus.RUNNING, lastError = null, updatedAt = now()) }

            if (task.kind == DownloadKind.HLS) runHls(handle, task)
            else runProgressive(handle, task)
        } catch (e: PauseSignal) {
            patch(task.id) {
                it.copy(
                    status = DownloadStatus.PAUSED,
                    speedBytesPerSec = 0L,
                    lastError = e.message ?: "已暂停",
                    updatedAt = now(),
                )
            }
            store.flush()
            writeHlsSnapshotQuietly(task.id)
        } catch (e: CancelSignal) {
            deleteFiles(task.id)
        } catch (e: CancellationException) {
            // 协程取消必须再抛出，以免落入下面的失败分支
            throw e
        } catch (e: Throwable) {
            // 取消/暂停引起的异常不记为失败
            when {
                // Cancel is checked before pause, so a task with both requested is treated as
                // canceled.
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
                            lastError = friendlyDownloadError(e),
                            updatedAt = now(),
                        )
                    }
                }
            }
            store.flush()
            // A canceled task has had its files deleted, so no HLS snapshot is written for it.
            if (!handle.cancelRequested.get()) {
                writeHlsSnapshotQuietly(task.id)
            }
        } finally {
            // Runs on every exit, including the early return for the network gate, so the handle
            // is always released and its call cleared.
            handle.call.set(null)
            finishHandle(handle)
        }
    }

}
