package com.garvefen.kankan.core.download

import com.garvefen.kankan.core.net.DownloadGate
import com.garvefen.kankan.core.net.NetworkMonitor
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request

class DownloadManager(
    private val network: NetworkMonitor,
    private val client: OkHttpClient,
    internal val store: DownloadStore,
) : DownloadRepository {

    /** 暂停信号。 */
    private class PauseSignal(message: String? = null) : Exception(message)

    /** 网络条件不允许下载时以暂停信号中止。 */
    private suspend fun checkGate(handle: TaskHandle) {
        val gate = network.downloadGateNow()
        if (gate != DownloadGate.ALLOWED) throw PauseSignal(network.gateMessage(gate))
    }

    /** 检查取消/暂停请求。 */
    private fun checkAbort(handle: TaskHandle) {
        // Cancel is checked first, so it wins when both requests are set.
        if (handle.cancelRequested.get()) throw CancelSignal()
        if (handle.pauseRequested.get()) throw PauseSignal()
    }

    // region 网络

    private class CancelSignal : Exception()

    private fun fetchPlaylistText(url: String, headers: Map<String, String>, handle: TaskHandle): Pair<String, String> {
        val request = Request.Builder().url(url).headers(headersOf(headers)).get().build()
        val call = client.newCall(request)
        /**
         * The active call is kept on the handle so it can be cancelled from outside. compareAndSet
         * clears it only if no newer call has replaced it.
         */
        handle.call.set(call)
        return try {
            call.execute().use { response ->
                if (response.code !in 200..299) throw DownloadHttpException(response.code, "HTTP ${response.code}")
                // The URL after redirects is returned as the base for resolving relative playlist
                // entries.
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
            // The Range end is inclusive, so offset 1000 and length 500 request bytes=1000-1499. A
            // missing offset counts as 0.
            builder.header("Range", "bytes=$offset-${offset + range.length - 1}")
        }
        val call = client.newCall(builder.build())
        handle.call.set(call)
        return try {
            call.execute().use { response ->
                if (response.code !in 200..299) throw DownloadHttpException(response.code, "HTTP ${response.code}")
                val bytes = response.body.bytes()
                // A body shorter than the requested range is rejected, so a truncated segment is
                // never stored.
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
        // Each key URI is fetched at most once per cache map. A failed fetch leaves no entry.
        val aesKey = keyCache.getOrPut(key.uri) { fetchBytes(key.uri, headers, null, handle) }
        if (aesKey.size != 16) throw DownloadFailure("AES-128 密钥长度异常")
        val iv = ivFor(key.ivHex, sequence)
        val result = runCatching {
            // For 16-byte AES blocks, JCA's PKCS5Padding is the same as PKCS7.
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), IvParameterSpec(iv))
            cipher.doFinal(encrypted)
        }
        return result.getOrElse { throw DownloadFailure("分片解密失败（AES-128），请重试") }
    }

    /**
     * A 32-hex-digit IV (after dropping a 0x or 0X prefix) is used as given. Anything else falls
     * back to the media sequence number written big-endian into 16 bytes, so sequence 5 gives
     * fifteen zero bytes then 0x05.
     */
    private fun ivFor(explicit: String?, sequence: Long): ByteArray {
        val cleaned = explicit?.removePrefix("0x")?.removePrefix("0X")?.trim().orEmpty()
        if (cleaned.length == 32) {
            return ByteArray(16) { cleaned.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        }
        val iv = ByteArray(16)
        var value = sequence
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
            headers.forEach { (name, value) ->
                if (name.isNotBlank() && value.isNotBlank()) set(name, value)
            }
        }
        .build()

    // endregion

    // region 预估大小

    /** 预估渐进文件大小：先问 Content-Length（HEAD），再用 Range 从 Content-Range 拿总长。 */
    internal fun estimateProgressive(request: DownloadRequest): DownloadEstimate {
        client.newCall(Request.Builder().url(request.url).headers(headersOf(request.headers)).head().build())
            .execute().use { response ->
                if (response.code in 200..399) response.body.contentLength().takeIf { it > 0 }?.let { return DownloadEstimate(sizeBytes = it) }
            }
        client.newCall(
            Request.Builder().url(request.url).headers(headersOf(request.headers))
                .header("Range", "bytes=0-0").get().build(),
        ).execute().use { response ->
            parseContentRangeTotal(response.header("Content-Range"))?.let { return DownloadEstimate(sizeBytes = it) }
            // A server that ignores Range may still send the full Content-Length.
            response.body.contentLength().takeIf { it > 0 }?.let { return DownloadEstimate(sizeBytes = it) }
        }
        return DownloadEstimate()
    }

    /** 预估 HLS 大小：时长×码率/8；无码率时按 2Mbps 假设。 */
    internal fun estimateHls(request: DownloadRequest): DownloadEstimate {
        val (text, base) = fetchTextForEstimate(request.url, request.headers)
        var bandwidth = 2_000_000L
        val playlist = if (HlsPlaylistParser.isMaster(text)) {
            // The highest-bandwidth variant is used. A zero bandwidth keeps the 2 Mbps default.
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
        // 600,000 ms at 2,000,000 bps gives 600 × 2,000,000 / 8 = 150,000,000 bytes.
        val bytes = (durationMs / 1000.0 * bandwidth / 8.0).toLong()
        return DownloadEstimate(sizeBytes = bytes.takeIf { it > 0 }, durationMs = durationMs)
    }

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
        store.update(persist) { list -> list.map { if (it.id == taskId) transform(it) else it } }
    }

    // endregion

    companion object {
        /** Content-Range 总长：bytes 0-0/12345 -> 12345。 */
        private fun parseContentRangeTotal(value: String?): Long? {
            if (value.isNullOrBlank()) return null
            return value.substringAfter('/', "").trim().toLongOrNull()?.takeIf { it > 0L }
        }
    }
}
