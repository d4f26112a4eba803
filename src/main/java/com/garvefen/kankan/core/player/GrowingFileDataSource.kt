/*
 * Streams bytes to Media3 from a local file that a downloader is still appending to. open()
 * resolves the file and seeks to the requested offset. If that offset is not written yet, it waits
 * up to OPEN_WAIT_MS while the download can still grow; if the download has stopped, it starts
 * from the current end instead. read() returns whatever bytes exist. At the write edge it polls
 * every POLL_INTERVAL_MS for up to TAIL_WAIT_MS, and reports end of input once growth stops or
 * time runs out. The handle, position and bytesRemaining are shared state: open sets them and
 * close resets them. Factory hands the same three callbacks to a fresh instance for each request.
 */
package com.garvefen.kankan.core.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import com.garvefen.kankan.core.download.DownloadStatus
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.io.RandomAccessFile

/**
 * 边下边播数据源：从一个正在被下载器追加写入的本地文件读字节。
 *
 * 当读位置已超过当前已下字节时，若下载仍活跃，则短停轮询等数据追平；
 * 下载停住或等待超时就按已到末尾处理。
 */
@OptIn(UnstableApi::class)
class GrowingFileDataSource(
    /** 返回要读取的本地文件，尚未就绪时为空。 */
    private val fileProvider: () -> File?,
    /** 这一次下载是否仍在追加写入（即是否还可能涨出新数据）。 */
    private val isGrowing: () -> Boolean,
    /** 当前下载状态，没有时为空。 */
    private val statusProvider: () -> DownloadStatus?,
) : BaseDataSource(false) {

    private var uri: Uri? = null
    private var handle: RandomAccessFile? = null
    /**
     * LENGTH_UNSET means the read is unbounded; otherwise this counts down as bytes are delivered,
     * and read returns end of input once it reaches 0.
     */
    private var bytesRemaining: Long = C.LENGTH_UNSET.toLong()

    /** 当前读到的字节位置。 */
    var position: Long = 0L
        private set

    /** 总长度未知。 */
    val length: Long
        get() = C.LENGTH_UNSET.toLong()

    override fun getUri(): Uri? = uri

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        val file = fileProvider() ?: throw IOException("本地文件还没准备好")
        uri = Uri.fromFile(file)

        // A negative requested position is treated as 0.
        var startPos = dataSpec.position.coerceAtLeast(0L)
        // 请求位置晚于当前已写区间：下载仍活跃时等追平，等不到就报错；下载停住则从已有末尾开始。
        if (file.length() < startPos) {
            // When growth is impossible, this skips waiting and falls through to clamping. When
            // growth is possible, any failed wait throws, whether it ended by timeout or because
            // growth stopped during the wait.
            if (canGrow() && !awaitEnoughBytes(file, startPos)) {
                throw IOException("该位置还没下载完")
            }
            // Example: a request at 5,000 against a 3,000-byte file whose download has stopped
            // starts reading at 3,000, so the first read reports end of input.
            if (file.length() < startPos) {
                startPos = file.length()
            }
        }

        position = startPos
        val raf = RandomAccessFile(file, "r")
        raf.seek(startPos)
        handle = raf

        // The requested length is passed through and also returned from open, so callers see an
        // unset length when no bound was requested.
        bytesRemaining = if (dataSpec.length == C.LENGTH_UNSET.toLong()) {
            C.LENGTH_UNSET.toLong()
        } else {
            dataSpec.length
        }
        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // Reading before open or after close yields end of input rather than an exception.
        val raf = handle ?: return C.RESULT_END_OF_INPUT

        // 每 POLL_INTERVAL_MS 轮询一次，最多等 TAIL_WAIT_MS 看有没有新数据。
        val deadline = System.currentTimeMillis() + TAIL_WAIT_MS
        // The deadline is set per read call, so each call can block its thread for up to
        // TAIL_WAIT_MS.
        while (true) {
            val wanted = when {
                bytesRemaining == 0L -> return C.RESULT_END_OF_INPUT
                bytesRemaining == C.LENGTH_UNSET.toLong() -> length
                else -> minOf(length.toLong(), bytesRemaining).toInt()
            }
            // With wanted above zero, RandomAccessFile returns at least one byte or -1, so a
            // non-positive n means the reader is at the current end of the file.
            val n = raf.read(buffer, offset, wanted)
            if (n > 0) {
                position += n
                if (bytesRemaining != C.LENGTH_UNSET.toLong()) {
                    bytesRemaining -= n.toLong()
                }
                bytesTransferred(n)
                return n
            }
            // This is checked before the deadline so that a stopped download ends the read at once
            // instead of waiting.
            if (!canGrow()) {
                return C.RESULT_END_OF_INPUT
            }
            if (System.currentTimeMillis() >= deadline) {
                return C.RESULT_END_OF_INPUT
            }
            sleepQuietly()
        }
    }

    override fun close() {
        val raf = handle
        handle = null
        uri = null
        if (raf != null) {
            // Close errors are swallowed. transferEnded fires only when a handle was open, pairing
            // it with the transferStarted in open.
            runCatching { raf.close() }
            transferEnded()
        }
        bytesRemaining = C.LENGTH_UNSET.toLong()
        position = 0L
    }

    /**
     * If isGrowing is false, the answer is false. If no status is known, growth is assumed
     * possible; otherwise the status's isActive decides.
     */
    private fun canGrow(): Boolean {
        if (!isGrowing()) return false
        val status = statusProvider() ?: return true
        return status.isActive
    }

    /**
     * Returns true as soon as the file length reaches needed. Returns false when growth stops or
     * after OPEN_WAIT_MS.
     */
    private fun awaitEnoughBytes(file: File, needed: Long): Boolean {
        val deadline = System.currentTimeMillis() + OPEN_WAIT_MS
        while (file.length() < needed) {
            if (!canGrow()) return false
            if (System.currentTimeMillis() >= deadline) return false
            sleepQuietly()
        }
        return true
    }

    /**
     * Restores the interrupt flag and rethrows as InterruptedIOException, so an interruption
     * leaves open or read through their IOException path.
     */
    private fun sleepQuietly() {
        try {
            Thread.sleep(POLL_INTERVAL_MS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            throw InterruptedIOException()
        }
    }

    private companion object {
        /** 读到当前写入边缘时，单次读取最多等待新数据的时长。 */
        const val TAIL_WAIT_MS = 10_000L

        /** 轮询间隔。 */
        const val POLL_INTERVAL_MS = 120L

        /** 打开时请求位置还没下到，最多等待追平的时长。 */
        const val OPEN_WAIT_MS = 10_000L
    }

    /**
     * Each createDataSource call returns a new, independent instance; the callbacks themselves are
     * shared.
     */
    class Factory(
        private val fileProvider: () -> File?,
        private val isGrowing: () -> Boolean,
        private val statusProvider: () -> DownloadStatus?,
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource = GrowingFileDataSource(
            fileProvider = fileProvider,
            isGrowing = isGrowing,
            statusProvider = statusProvider,
        )
    }
}
