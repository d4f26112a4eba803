package com.garvefen.kankan.core.download

import com.garvefen.kankan.core.net.DownloadGate
import com.garvefen.kankan.core.net.NetworkMonitor
import java.io.File
import java.io.RandomAccessFile
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * [DownloadRepository] 的实现。
 *
 * 存储布局：任务目录（[downloadTaskDir]）内含 `video<ext>`（完成后）或 `video<ext>.part`（下载中）。
 */
class DownloadManager(
    private val network: NetworkMonitor,
    private val client: OkHttpClient,
    /** 业务文件根目录。 */
    private val filesDir: File,
) : DownloadRepository {

    private class PauseSignal(message: String? = null) : Exception(message)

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
        if (resumeFrom > 0) builder.header("Range", "bytes=$resumeFrom-")
        val call = client.newCall(builder.build())
        handle.call.set(call)   // 登记当前 call
        try {
            call.execute().use { response ->
                val code = response.code
                if (code !in 200..299) throw DownloadHttpException(code, "HTTP $code")
                // 206 = 接受续传；其他 2xx = 服务器忽略 Range，需从头覆盖。
                val resuming = code == 206 && resumeFrom > 0
                // If the server ignores Range and answers 200, the old .part is deleted, because
                // "rw" mode never truncates and stale tail bytes would otherwise remain after a
                // shorter rewrite.
                val startOffset = if (resuming) resumeFrom else { if (part.exists()) part.delete(); 0L }
                val body = response.body
                // 优先 Content-Range 的 total（续传时 Content-Length 仅是剩余长度）。
                val contentLength = body.contentLength()
                val total = parseContentRangeTotal(response.header("Content-Range"))
                    ?: when {
                        // Example: resuming from 1000 with Content-Length 500 gives a total of
                        // 1500.
                        code == 206 && contentLength > 0 -> startOffset + contentLength
                        contentLength > 0 -> contentLength
                        else -> 0L
                    }
                var received = startOffset
                // Forced so the resume offset is reported before the first chunk arrives.
                emitProgress(handle, received, total, force = true)
                RandomAccessFile(part, "rw").use { sink ->
                    sink.seek(startOffset)
                    body.byteStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        var bytesRead: Int
                        var chunkTick = 0
                        while (input.read(buffer).also { bytesRead = it } >= 0) {
                            if (bytesRead == 0) continue
                            // 每块检查是否中止；每 128 块再检查一次网络闸门。
                            checkAbort(handle)
                            chunkTick++
                            if (chunkTick % 128 == 0) {
                                val gate = network.downloadGateNow()
                                // Checks run before the write, so a pause leaves .part equal to
                                // the bytes counted, and the next run resumes exactly there.
                                if (gate != DownloadGate.ALLOWED) throw PauseSignal(network.gateMessage(gate))
                            }
                            sink.write(buffer, 0, bytesRead)
                            received += bytesRead
                            emitProgress(handle, received, total)
                        }
                    }
                }

                // 没有收到任何数据 —— 当作失败而不是写一个 0 字节文件。
                if (received <= 0L) throw DownloadFailure("服务器没有返回视频数据")
                checkAbort(handle)
                // .part → 终文件重命名；重命名失败时回退为复制。
                if (!part.renameTo(target)) {
                    part.copyTo(target, overwrite = true)
                    part.delete()
                }
                markCompleted(task.id, target, ext.removePrefix("."), received)
            }
        } finally {
            // compareAndSet clears the slot only if it still holds this call, so a call registered
            // later is left in place.
            handle.call.compareAndSet(call, null)  // 结束后清理登记的 call
        }
    }

}
