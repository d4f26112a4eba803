package com.garvefen.kankan.core.download

import java.io.File
import java.util.Locale

class DownloadManager(
    private val filesDir: File,
) : DownloadRepository {

    /**
     * 下载一条 HLS 视频流：解析播放列表（支持直接传分集 m3u8、也支持传主播放列表——自动选最高码率分支），
     * 逐片拉到任务目录；有 AES-128 加密的分片用对应密钥解密后再落盘，最后写出本地 index.m3u8。
     */
    private suspend fun downloadHlsOnce(handle: TaskHandle, task: DownloadTask) {
        val dir = downloadTaskDir(filesDir, task.id)
        dir.mkdirs()

        val (text, finalUrl) = fetchPlaylistText(task.url, task.headers, handle)
        var pickedLabel = ""
        val media = if (HlsPlaylistParser.isMaster(text)) {
            val variants = HlsPlaylistParser.parseMaster(text, finalUrl)
            if (variants.isEmpty()) throw DownloadFailure("HLS 主播放列表里没有可用码率")
            // The highest-bandwidth variant wins, and on a tie the first one listed wins.
            val picked = variants.maxByOrNull { it.bandwidth } ?: variants.first()
            // The label is the resolution if it is non-blank; otherwise it is the bandwidth in
            // thousands, e.g. 2500000 becomes "2500 Kbps". With zero bandwidth it is empty, and
            // the patch below then keeps the old label.
            pickedLabel = picked.resolution?.takeIf { it.isNotBlank() }
                ?: if (picked.bandwidth > 0) "${picked.bandwidth / 1000} Kbps" else ""
            val (vText, vFinal) = fetchPlaylistText(picked.url, task.headers, handle)
            HlsPlaylistParser.parseMedia(vText, vFinal)
        } else {
            HlsPlaylistParser.parseMedia(text, finalUrl)
        }

        if (media.segments.isEmpty()) throw DownloadFailure("播放列表里没有可分片下载的内容")
        // Without ENDLIST the segment list may still grow, so the download could never finish.
        if (!media.hasEndList) throw DownloadFailure("这是直播 / 未结束的 HLS（缺少 ENDLIST），暂不支持下载")
        if (media.segments.any { it.key?.method == HlsKeyMethod.SAMPLE_AES }) {
            throw DownloadFailure("该视频使用 SAMPLE-AES 加密，暂不支持离线下载")
        }
        if (media.segments.any { it.key?.method == HlsKeyMethod.OTHER }) {
            throw DownloadFailure("该视频使用了暂不支持的加密方式")
        }
        // Every AES-128 key needs a URI, and this is checked before any segment is fetched.
        if (media.segments.any { it.key?.method == HlsKeyMethod.AES_128 && it.key.uri.isBlank() }) {
            throw DownloadFailure("AES-128 加密缺少密钥地址")
        }

        val total = media.segments.size
        // 先把任务标记为 HLS，并写入总片数和所选码率标签。
        patch(task.id) {
            it.copy(
                container = "hls",
                kind = DownloadKind.HLS,
                totalSegments = total,
                qualityLabel = pickedLabel.ifBlank { it.qualityLabel },
                updatedAtMillis = now(),
            )
        }

        // 一片一片落盘：保持原始分集顺序。
        // fMP4/CMAF 的 m4s 续片依赖 init 分片，因此 init 段先于媒体片单独下载。
        // TS 片命名为 seg00000.ts。
        val hasFragmentedMp4 = media.segments.any { it.initSegment != null }
        // One extension covers all segments as soon as any segment has an init section.
        val mediaExt = if (hasFragmentedMp4) "m4s" else "ts"
        val localSegmentNames = media.segments.mapIndexed { index, _ ->
            "seg%05d.%s".format(Locale.US, index, mediaExt)
        }

        // init 分片按 URL 去重，依次命名为 init00000.mp4…，并记下首次出现时所用的密钥。
        val initUrlToLocalName = linkedMapOf<String, String>()
        val initUrlToKey = mutableMapOf<String, HlsKey?>()
        for (segment in media.segments) {
            val init = segment.initSegment
            if (init != null && !initUrlToLocalName.containsKey(init.url)) {
                // The linked map keeps first-seen order, so init00000 is the first distinct init
                // URL.
                initUrlToLocalName[init.url] = "init%05d.mp4".format(Locale.US, initUrlToLocalName.size)
                // The key comes from the first segment that uses this init.
                initUrlToKey[init.url] = segment.key
            }
        }
        val localInitNames = media.segments.map { segment ->
            segment.initSegment?.let { initUrlToLocalName[it.url] }
        }
        val keyCache = mutableMapOf<String, ByteArray>()
        var cumBytes = 0L
        initUrlToLocalName.forEach { (initUrl, localName) ->
            checkAbort(handle)
            val initFile = File(dir, localName)
            // A non-empty file counts as complete on resume; its size still adds to progress.
            if (initFile.exists() && initFile.length() > 0L) {
                cumBytes += initFile.length()
                return@forEach
            }
            val initRef = media.segments.firstNotNullOfOrNull { it.initSegment?.takeIf { ref -> ref.url == initUrl } }
                ?: return@forEach
            var data = fetchBytes(initUrl, task.headers, initRef.byteRange, handle)
            // Init data is decrypted with sequence 0 passed in place of a segment sequence.
            initUrlToKey[initUrl]?.takeIf { it.method == HlsKeyMethod.AES_128 }?.let { key ->
                data = decryptAes(data, key, 0L, keyCache, task.headers, handle)
            }
            initFile.writeBytes(data)
            cumBytes += data.size
        }

        // 已落盘的片算作已完成，其字节数计入进度。
        var actuallyDownloadedSegments =
            localSegmentNames.count { File(dir, it).let { file -> file.exists() && file.length() > 0L } }
        // Files that don't exist have length 0, so only files on disk add bytes.
        cumBytes += localSegmentNames.sumOf { File(dir, it).length() }
        patch(task.id) {
            it.copy(
                totalSegments = total,
                downloadedSegments = actuallyDownloadedSegments,
            )
        }
        // This reports resumed progress before any new fetch.
        emitProgress(handle, cumBytes, 0L, actuallyDownloadedSegments, total, true)

        // live.m3u8 随下载追加已落盘的分片。
        val livePlaylistWriter = HlsLivePlaylistWriter(
            playlistFile = File(dir, "live.m3u8"),
            mapUrl = localInitNames.firstNotNullOfOrNull { it },
            targetDurationSec = media.targetDurationSec,
        )
        // Segments already on disk go back into live.m3u8 before new appends.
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
            // Writing happens only after decryption, so a file on disk holds plain bytes.
            segFile.writeBytes(bytes)
            actuallyDownloadedSegments += 1
            cumBytes += bytes.size
            // The entry is appended only after its file exists.
            livePlaylistWriter.append(segName, seg.durationMs)
            emitProgress(handle, cumBytes, 0L, actuallyDownloadedSegments, total)
        }

        // An aborted task never gets index.m3u8.
        checkAbort(handle)

        // 收尾 live.m3u8，再写出 index.m3u8 作为本地播放源。
        livePlaylistWriter.finish()
        val localFile = File(dir, "index.m3u8")
        localFile.writeText(buildLocalPlaylist(media, localSegmentNames, localInitNames))

        // The total includes init files and both playlists.
        val totalBytes = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        markCompleted(task.id, localFile, "hls", totalBytes)
    }
}
