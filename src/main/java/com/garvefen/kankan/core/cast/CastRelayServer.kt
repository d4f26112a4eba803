/*
 * Runs a small HTTP server on a random local port so a device on the LAN can play one media item
 * through this phone. start binds the socket and creates a Session holding a random token and a
 * concurrent target map, then an accept loop hands each connection to handle on its own IO
 * coroutine. handle checks the token prefix and routes the request. Playlist responses are
 * rewritten so that every URI they reference is registered in the session map and replaced by a
 * local path. Later requests for those paths are served from a local file or streamed from
 * upstream through OkHttp.
 */
package com.garvefen.kankan.core.cast

import android.content.Context
import android.util.Log
import com.garvefen.kankan.core.network.EndpointSettings
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 本机 HTTP relay。
 *
 * 让电视端只拿到局域网 HTTP 地址播放，由本机统一代拉上游流：
 * - 远程 HLS：拉 m3u8 → 改写分片/密钥/子清单 URL 指回本机 → 分片请求时流式转发上游，
 *   带入媒体自带的请求头；
 * - 远程渐进式：直接按 Range 透传字节；
 * - 本地文件：RandomAccessFile 服务，支持 Range/拖动。
 *
 * 端口在 start 时绑定，stop 时释放。
 */
class CastRelayServer(
    context: Context,
    private val client: OkHttpClient,
    private val scope: CoroutineScope,
) {
    /**
     * The application context is kept rather than the given context, because the server can
     * outlive the caller that started it.
     */
    private val appContext = context.applicationContext
    /**
     * The accept loop checks this flag between accepts, so clearing it in stop ends the loop once
     * the blocking accept returns or throws.
     */
    private val running = AtomicBoolean(false)

    /**
     * The fields below are read and written from different threads, so each one is volatile.
     */
    @Volatile
    private var serverSocket: ServerSocket? = null

    @Volatile
    private var acceptJob: Job? = null

    /**
     * Connections that were already accepted keep the Session they captured, so clearing this
     * field does not affect requests that are in flight.
     */
    @Volatile
    private var session: Session? = null

    val isRunning: Boolean get() = running.get()

    /**
     * 绑定随机端口并开始服务，返回该媒体的入口 URL（不可达/失败返回 null）。
     * 同一时间只服务一个媒体；重复调用会先释放旧实例。
     */
    fun start(media: CastMedia): String? {
        // The old session is torn down first, including when this call then returns null for lack
        // of an address or a port.
        stop()
        // The address given to the TV: the setting, else the LAN address found here.
        val ip = EndpointSettings(appContext).get(KEY_ADVERTISED_ADDRESS, "").ifBlank { lanIpv4() } ?: return null
        // Port 0 asks the OS for any free ephemeral port, which localPort reports afterwards.
        val socket = runCatching { ServerSocket(0) }
            .onFailure { Log.w(TAG, "relay 端口绑定失败", it) }
            .getOrNull() ?: return null
        // A UUID with its hyphens removed gives 32 hex characters, and handle requires them as the
        // first path segment.
        val token = UUID.randomUUID().toString().replace("-", "")
        val created = Session(
            token = token,
            media = media,
            targets = ConcurrentHashMap(),
        )
        serverSocket = socket
        session = created
        running.set(true)
        // accept blocks until a client connects or the socket is closed. Closing the socket in
        // stop makes accept throw, runCatching turns that into null, and the check below ends the
        // loop.
        acceptJob = scope.launch(Dispatchers.IO) {
            while (running.get() && isActive) {
                val conn = runCatching { socket.accept() }.getOrNull()
                if (conn != null) {
                    // Each connection gets its own coroutine, so a slow segment transfer does not
                    // stall the accept loop.
                    scope.launch(Dispatchers.IO) {
                        handle(conn, created)
                    }
                    continue
                }
                // If accept fails while the server is still running and the socket is open, the
                // loop simply tries again.
                if (!running.get() || socket.isClosed) break
            }
        }
        val entryName = if (media.kind == CastMediaKind.HLS) "master.m3u8" else "media.mp4"
        return "http://$ip:${socket.localPort}/t/$token/$entryName"
    }

    fun stop() {
        // The flag is cleared before the socket is closed, so the loop sees running as false when
        // accept throws and does not spin.
        running.set(false)
        acceptJob?.cancel()
        acceptJob = null
        runCatching { serverSocket?.close() }
        serverSocket = null
        // Targets are cleared here; any coroutines still serving continue with the Session object
        // they already hold.
        session?.targets?.clear()
        session = null
    }

    // ---------------------------------------------------------------- 请求处理

    private fun handle(socket: Socket, session: Session) {
        // Every response carries Connection: close, and use() closes the socket after one request,
        // so there is no keep-alive handling.
        socket.use { conn ->
            try {
                // A read timeout of 20 s keeps a stalled client from holding its coroutine
                // forever.
                conn.soTimeout = 20000
                val input = BufferedReader(
                    InputStreamReader(conn.getInputStream(), Charsets.UTF_8),
                    8192,
                )
                // Only the request line and the headers are read; any request body is ignored. A
                // method other than HEAD is served as GET.
                val requestLine = input.readLine() ?: return
                val parts = requestLine.split(' ')
                if (parts.size < 2) return
                val method = parts[0].uppercase(Locale.US)
                // The query string is dropped, so /t/<token>/media.mp4?x=1 routes the same as the
                // path without it.
                val path = parts[1].substringBefore('?')
                val headers = readHeaders(input)

                // 安全边界：仅接受本次会话的 token 前缀
                val prefix = "/t/${session.token}/"
                if (!path.startsWith(prefix)) {
                    respondError(conn, 404)
                    return
                }
                val rel = path.removePrefix(prefix)
                when {
                    rel == "master.m3u8" -> servePlaylistEntry(conn, session)
                    // The p/, s/ and k/ sections all look up the same map by name, and
                    // serveRegistered chooses its behaviour from the stored target kind, not from
                    // the section.
                    rel.startsWith("p/") -> serveRegistered(conn, session, rel.removePrefix("p/"), method, headers)
                    rel == "media.mp4" -> serveProgressive(conn, session, method, headers)
                    rel.startsWith("s/") -> serveRegistered(conn, session, rel.removePrefix("s/"), method, headers)
                    rel.startsWith("k/") -> serveRegistered(conn, session, rel.removePrefix("k/"), method, headers)
                    else -> respondError(conn, 404)
                }
            } catch (error: Throwable) {
                Log.w(TAG, "relay 请求处理失败", error)
                // If the status line was already written, this 500 ends up after partial output; a
                // failed write is simply ignored.
                runCatching { respondError(conn, 500) }
            }
        }
    }

    /**
     * Header names are lower-cased so that lookups such as "range" work whatever case the client
     * sent. A later duplicate overwrites an earlier one, and lines without a colon, or starting
     * with one, are skipped.
     */
    private fun readHeaders(reader: BufferedReader): Map<String, String> {
        val headers = LinkedHashMap<String, String>()
        while (true) {
            val line = reader.readLine() ?: break
            // An empty line ends the header block, and the body is never consumed.
            if (line.isEmpty()) break
            val index = line.indexOf(':')
            if (index > 0) {
                headers[line.substring(0, index).trim().lowercase(Locale.US)] =
                    line.substring(index + 1).trim()
            }
        }
        return headers
    }

    // ---------------------------------------------------------------- 清单

    private fun servePlaylistEntry(socket: Socket, session: Session) {
        val media = session.media
        // Only HLS media has a master entry; progressive media is served at media.mp4 instead.
        if (media.kind != CastMediaKind.HLS) {
            respondError(socket, 404)
            return
        }
        val local = localFileOf(media.url)
        if (local != null) {
            // 本地 HLS：直接读成文本改写，分片仍指回本机 target
            val text = runCatching { local.readText() }.getOrNull()
            if (text == null) {
                respondError(socket, 404)
                return
            }
            // Using the file's own URI as the base makes relative entries resolve to files beside
            // the playlist.
            val base = local.toURI().toString()
            respondText(socket, 200, rewritePlaylist(text, base, session), MIME_M3U8)
            return
        }
        // fetchText also returns the URL after any redirects, and that URL is the base for
        // relative references. It throws on a non-2xx status, which ends up as a 502 here.
        val fetched = runCatching { fetchText(media.url, media.headers) }
            .onFailure { Log.w(TAG, "拉取 m3u8 失败", it) }
            .getOrNull()
        if (fetched == null) {
            respondError(socket, 502)
            return
        }
        val (text, finalUrl) = fetched
        respondText(socket, 200, rewritePlaylist(text, finalUrl, session), MIME_M3U8)
    }

    // ---------------------------------------------------------------- 目标转发

    private fun serveRegistered(
        socket: Socket,
        session: Session,
        name: String,
        method: String,
        clientHeaders: Map<String, String>,
    ) {
        val target = session.targets[name]
        if (target == null) {
            respondError(socket, 404)
            return
        }
        if (target.kind == TargetKind.PLAYLIST) {
            // 子清单：同样由此处拉取并改写后返回（多级 HLS）
            val localFile = target.localFile
            // A nested playlist is read or fetched and rewritten like the master, so variant and
            // rendition lists also point back here.
            val (text, base) = if (localFile != null) {
                val t = runCatching { localFile.readText() }.getOrNull()
                if (t == null) {
                    respondError(socket, 404)
                    return
                }
                t to localFile.toURI().toString()
            } else {
                // The return inside onFailure leaves serveRegistered itself after the 502, so
                // getOrThrow only runs on success.
                runCatching { fetchText(target.url, target.headers) }
                    .onFailure { return respondError(socket, 502) }
                    .getOrThrow()
            }
            respondText(socket, 200, rewritePlaylist(text, base, session), MIME_M3U8)
            return
        }
        val localFile = target.localFile
        // A target only has a local file when the session media is a file: URL; see register.
        if (localFile != null) {
            serveFile(socket, localFile, method, clientHeaders, mimeFor(target.kind, name))
            return
        }
        proxyRemote(socket, target, method, clientHeaders, mimeFor(target.kind, name))
    }

    /**
     * Each line is trimmed before it is matched, so indented tags are still recognised, and the
     * output is written back trimmed.
     */
    private fun rewritePlaylist(text: String, baseUrl: String, session: Session): String {
        val out = StringBuilder(text.length + 512)
        // The flag marks that the next URI line is a variant playlist. Blank lines and other tags
        // in between do not clear it; only the next URI line does.
        var streamInf = false
        text.lineSequence().forEach { raw ->
            val line = raw.trim()
            when {
                line.isEmpty() -> out.append('\n')
                // Attribute tags keep their other attributes; only the quoted URI value is
                // replaced by a local path.
                line.startsWith("#EXT-X-KEY:") || line.startsWith("#EXT-X-SESSION-KEY:") -> {
                    out.append(rewriteAttribute(line, "URI", baseUrl, session) { TargetKind.KEY })
                        .append('\n')
                }
                line.startsWith("#EXT-X-MAP:") -> {
                    out.append(rewriteAttribute(line, "URI", baseUrl, session) { TargetKind.SEGMENT })
                        .append('\n')
                }
                line.startsWith("#EXT-X-MEDIA:") -> {
                    out.append(rewriteAttribute(line, "URI", baseUrl, session) {
                        TargetKind.PLAYLIST
                    }).append('\n')
                }
                line.startsWith("#EXT-X-I-FRAME-STREAM-INF:") -> {
                    out.append(rewriteAttribute(line, "URI", baseUrl, session) { TargetKind.PLAYLIST })
                        .append('\n')
                }
                // The URI of a variant follows on the next non-tag line rather than inside the
                // tag, so only the flag is set here.
                line.startsWith("#EXT-X-STREAM-INF") -> {
                    streamInf = true
                    out.append(line).append('\n')
                }
                line.startsWith("#") -> {
                    // 其余标签原样保留
                    out.append(line).append('\n')
                }
                else -> {
                    val kind = when {
                        streamInf -> TargetKind.PLAYLIST
                        // A URI line that has no preceding STREAM-INF is still treated as a
                        // playlist if its path ends in .m3u8 or .m3u, and otherwise as a segment.
                        looksLikePlaylist(line) -> TargetKind.PLAYLIST
                        else -> TargetKind.SEGMENT
                    }
                    streamInf = false
                    out.append(register(session, resolve(baseUrl, line), kind)).append('\n')
                }
            }
        }
        return out.toString()
    }

    private fun rewriteAttribute(
        line: String,
        attribute: String,
        baseUrl: String,
        session: Session,
        kindOf: (String) -> TargetKind,
    ): String {
        // Matching ignores case, but the replacement always writes the attribute name as given, in
        // this case URI.
        val regex = Regex("""$attribute="([^"]+)"""", RegexOption.IGNORE_CASE)
        return regex.replace(line) { match ->
            val value = match.groupValues[1]
            // The pattern needs at least one character, so this only skips values made of
            // whitespace.
            if (value.isBlank()) {
                match.value
            } else {
                "$attribute=\"${register(session, resolve(baseUrl, value), kindOf(value))}\""
            }
        }
    }

    private fun register(session: Session, absoluteUrl: String, kind: TargetKind): String {
        // The name depends only on the absolute URL and the kind, so a URL that appears twice, or
        // in a later playlist, maps to the same path.
        val name = fileName(absoluteUrl, kind)
        // 仅本地媒体的清单可引用本机文件；远程清单中的 file: 引用不映射为本地文件
        val localFile = when {
            // Key URIs are always fetched over HTTP and are never mapped to a local file, even for
            // local media.
            kind == TargetKind.KEY -> null
            !session.media.url.startsWith("file:", ignoreCase = true) -> null
            else -> localFileOf(absoluteUrl)
        }
        // putIfAbsent keeps the first Target that was registered under a name. Every target
        // inherits the media's headers for upstream requests.
        session.targets.putIfAbsent(
            name,
            Target(
                url = absoluteUrl,
                kind = kind,
                headers = session.media.headers,
                localFile = localFile,
            ),
        )
        val section = when (kind) {
            TargetKind.PLAYLIST -> "p"
            TargetKind.KEY -> "k"
            else -> "s"
        }
        // The returned path is absolute on this server, so the player resolves it against the host
        // it already used.
        return "/t/${session.token}/$section/$name"
    }

    private fun fileName(url: String, kind: TargetKind): String {
        val fallback = when (kind) {
            TargetKind.PLAYLIST -> ".m3u8"
            TargetKind.KEY -> ".key"
            TargetKind.PROGRESSIVE -> ".mp4"
            TargetKind.SEGMENT -> extensionOf(url).ifBlank { ".ts" }
        }
        // The suffix matters later: mimeFor picks the content type from it.
        return "${sha1(url).take(20)}$fallback"
    }

    private fun extensionOf(url: String): String {
        // The query and fragment are stripped first. An extension is kept only if it has 1 to 5
        // letters or digits, so a URL like /v/abc-def.mpd.json.bak? yields .bak and /play?id=1
        // yields nothing.
        val tail = url.substringBefore('?').substringBefore('#').substringAfterLast('.', "")
        return if (tail.isNotEmpty() && tail.length <= 5 && tail.all { it.isLetterOrDigit() }) {
            ".$tail"
        } else {
            ""
        }
    }

    private fun looksLikePlaylist(url: String): Boolean {
        val path = url.substringBefore('?').substringBefore('#').lowercase(Locale.US)
        return path.endsWith(".m3u8") || path.endsWith(".m3u")
    }

    private fun resolve(baseUrl: String, reference: String): String {
        val trimmed = reference.trim()
        // Absolute http, https and file references are returned unchanged and are not resolved
        // against the base.
        if (trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true) ||
            trimmed.startsWith("file:", ignoreCase = true)
        ) {
            return trimmed
        }
        return runCatching { URI(baseUrl).resolve(trimmed).toString() }.getOrDefault(trimmed)
    }

    // ---------------------------------------------------------------- 渐进式 / 文件

    private fun serveProgressive(
        socket: Socket,
        session: Session,
        method: String,
        clientHeaders: Map<String, String>,
    ) {
        val media = session.media
        val local = localFileOf(media.url)
        if (local != null) {
            serveFile(socket, local, method, clientHeaders, media.kind.mimeType)
            return
        }
        // This Target is built per request and never registered, which is the only place
        // PROGRESSIVE is used.
        proxyRemote(
            socket,
            Target(url = media.url, kind = TargetKind.PROGRESSIVE, headers = media.headers),
            method,
            clientHeaders,
            media.kind.mimeType,
        )
    }

    /**
     * 流式转发远端资源，保留上游 Content-Length / Content-Range，并透传 Range。
     */
    private fun proxyRemote(
        socket: Socket,
        target: Target,
        method: String,
        clientHeaders: Map<String, String>,
        defaultContentType: String,
    ) {
        // Only the client's Range header is forwarded; all other client headers are dropped in
        // favour of the media's headers.
        val rangeHeader = clientHeaders["range"]
        val request = Request.Builder()
            .url(target.url)
            .headers(headersOf(target.headers))
        if (!rangeHeader.isNullOrBlank()) {
            request.header("Range", rangeHeader)
        }
        if (method == "HEAD") {
            request.head()
        } else {
            request.get()
        }
        runCatching {
            // The upstream status is passed through as is, so a Range request normally yields 206.
            // A code that reason does not list is sent with the reason phrase OK.
            client.newCall(request.build()).execute().use { upstream ->
                val out = socket.getOutputStream()
                val headers = buildList {
                    add(
                        "Content-Type" to (upstream.header("Content-Type") ?: defaultContentType),
                    )
                    // Without an upstream Content-Length the body is delimited only by the closing
                    // of the connection, which Connection: close permits.
                    upstream.header("Content-Length")?.let { add("Content-Length" to it) }
                    upstream.header("Content-Range")?.let { add("Content-Range" to it) }
                    add("Accept-Ranges" to "bytes")
                    add("Cache-Control" to "no-store")
                    add("Connection" to "close")
                }
                writeHead(out, upstream.code, reason(upstream.code), headers)
                if (method != "HEAD") {
                    upstream.body.byteStream().use { source ->
                        copyStream(source, out)
                    }
                }
                out.flush()
            }
        }.onFailure { error ->
            Log.w(TAG, "relay 转发失败: ${target.url}", error)
            // Any failure in the call or during the copy is logged and a 502 is attempted.
            runCatching { respondError(socket, 502) }
        }
    }

    /** 原生文件服务：支持 Range，206 分片响应。 */
    private fun serveFile(
        socket: Socket,
        file: File,
        method: String,
        clientHeaders: Map<String, String>,
        contentType: String,
    ) {
        // file.length() is read once. If the file shrinks afterwards, the read loop below stops
        // early with fewer bytes than the declared length.
        val total = file.length()
        val rangeSpec = parseRange(clientHeaders["range"], total)
        if (clientHeaders["range"]?.isNotBlank() == true && rangeSpec == null) {
            val out = socket.getOutputStream()
            writeHead(
                out,
                416,
                reason(416),
                listOf(
                    "Content-Range" to "bytes */$total",
                    "Content-Length" to "0",
                    "Connection" to "close",
                ),
            )
            return
        }
        val start = rangeSpec?.first ?: 0L
        // With total 1000 and bytes=200-, start is 200, end is 999, the length is 800 and the
        // Content-Range is bytes 200-999/1000. Without a Range header on an empty file, the
        // response is a 200 with length 0.
        val end = rangeSpec?.last ?: (total - 1L).coerceAtLeast(0L)
        val length = if (total <= 0L) 0L else (end - start + 1L).coerceAtLeast(0L)
        val status = if (rangeSpec != null) 206 else 200
        val out = socket.getOutputStream()
        val headers = buildList {
            add("Content-Type" to contentType)
            add("Content-Length" to length.toString())
            add("Accept-Ranges" to "bytes")
            add("Cache-Control" to "no-store")
            add("Connection" to "close")
            if (rangeSpec != null) {
                add("Content-Range" to "bytes $start-$end/$total")
            }
        }
        writeHead(out, status, reason(status), headers)
        if (method == "HEAD" || length <= 0L) {
            out.flush()
            return
        }
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            val buffer = ByteArray(BUFFER_SIZE)
            var remaining = length
            while (remaining > 0L) {
                // Each read is capped at the remaining byte count, so the response never exceeds
                // the declared Content-Length.
                val read = raf.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                if (read <= 0) break
                out.write(buffer, 0, read)
                remaining -= read
            }
        }
        out.flush()
    }

    private fun parseRange(header: String?, total: Long): LongRange? {
        // Only the first range of a multi-range request is honoured.
        if (header.isNullOrBlank() || total <= 0L) return null
        val spec = header.substringAfter("bytes=", "").substringBefore(',').trim()
        if (spec.isBlank()) return null
        val startStr = spec.substringBefore('-').trim()
        val endStr = spec.substringAfter('-', "").trim()
        return if (startStr.isEmpty()) {
            // 后缀范围：-N
            val suffix = endStr.toLongOrNull() ?: return null
            if (suffix <= 0L) return null
            val start = (total - suffix).coerceAtLeast(0L)
            LongRange(start, total - 1L)
        } else {
            val start = startStr.toLongOrNull() ?: return null
            // An open end or an end past the file is clamped to total-1. bytes=100-50 and
            // bytes=1000- on 1000 bytes both fail the check below and return null.
            val end = endStr.toLongOrNull()?.coerceAtMost(total - 1L) ?: (total - 1L)
            if (start !in 0..end || start >= total) return null
            LongRange(start, end)
        }
    }

    // ---------------------------------------------------------------- 抓取

    private fun fetchText(url: String, headers: Map<String, String>): Pair<String, String> {
        val request = Request.Builder()
            .url(url)
            .headers(headersOf(headers))
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw CastException("HTTP ${response.code}")
            val body = response.body.string()
            // The final URL after redirects is returned so that relative playlist references
            // resolve against where the content actually came from.
            return body to response.request.url.toString()
        }
    }

    private fun headersOf(extra: Map<String, String>): Headers {
        // Defaults go first so that media headers with the same name replace them through set.
        // Setting Accept-Encoding to identity stops OkHttp from adding transparent gzip, so the
        // forwarded Content-Length matches the bytes copied.
        val builder = Headers.Builder()
            .set(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36",
            )
            .set("Accept", "*/*")
            .set("Accept-Encoding", "identity")
        extra.forEach { (name, value) ->
            if (name.isNotBlank() && value.isNotBlank()) {
                builder.set(name, value)
            }
        }
        return builder.build()
    }

    private fun copyStream(input: InputStream, out: OutputStream) {
        val buffer = ByteArray(BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // A zero-length read is retried; only -1 ends the copy.
            if (read == 0) continue
            out.write(buffer, 0, read)
        }
    }

    // ---------------------------------------------------------------- 响应

    private fun respondText(socket: Socket, status: Int, body: String, contentType: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val out = socket.getOutputStream()
        writeHead(
            out,
            status,
            reason(status),
            listOf(
                "Content-Type" to contentType,
                "Content-Length" to bytes.size.toString(),
                "Cache-Control" to "no-store",
                "Connection" to "close",
            ),
        )
        out.write(bytes)
        out.flush()
    }

    private fun respondError(socket: Socket, status: Int) {
        // Failures are swallowed because the peer may already have closed the socket.
        runCatching {
            respondText(
                socket,
                status,
                "relay error $status",
                MIME_TEXT,
            )
        }
    }

    private fun writeHead(
        out: OutputStream,
        status: Int,
        reason: String,
        headers: List<Pair<String, String>>,
    ) {
        val builder = StringBuilder()
        // Headers are written and flushed before any body bytes, as a single UTF-8 block.
        builder.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n")
        headers.forEach { (name, value) ->
            builder.append(name).append(": ").append(value).append("\r\n")
        }
        builder.append("\r\n")
        out.write(builder.toString().toByteArray(Charsets.UTF_8))
        out.flush()
    }

    private fun reason(status: Int): String = when (status) {
        200 -> "OK"
        206 -> "Partial Content"
        404 -> "Not Found"
        416 -> "Range Not Satisfiable"
        500 -> "Internal Server Error"
        502 -> "Bad Gateway"
        else -> "OK"
    }

    /**
     * For segments the type follows the suffix chosen by fileName, so a .m4s URL is served as
     * video/iso.segment and an unknown extension as octet-stream.
     */
    private fun mimeFor(kind: TargetKind, name: String): String = when {
        kind == TargetKind.KEY -> MIME_OCTET
        name.endsWith(".ts") -> MIME_TS
        name.endsWith(".m4s") -> MIME_M4S
        name.endsWith(".mp4") -> MIME_MP4
        name.endsWith(".m3u8") -> MIME_M3U8
        else -> MIME_OCTET
    }

    // ---------------------------------------------------------------- 工具

    /** 解析电视要回连本机时使用的局域网 IPv4，优先 wlan/ap 网卡。 */
    private fun lanIpv4(): String? {
        val candidates = runCatching {
            // Sorting on a boolean descending puts interfaces named wlan* or ap* first, and the
            // stable sort keeps the enumeration order within each group. If enumeration throws,
            // the list is empty and the result is null.
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .sortedByDescending { it.name.startsWith("wlan") || it.name.startsWith("ap") }
                .flatMap { nic ->
                    Collections.list(nic.inetAddresses).map { nic.name to it }
                }
        }.getOrDefault(emptyList())
        // The first site-local IPv4 is chosen (10/8, 172.16/12 or 192.168/16), so a public,
        // link-local or IPv6 address is never returned.
        return candidates
            .firstOrNull { (_, address) ->
                address is Inet4Address && address.isSiteLocalAddress
            }
            ?.second
            ?.let { (it as Inet4Address).hostAddress }
    }

    private fun localFileOf(url: String): File? {
        if (!url.startsWith("file:", ignoreCase = true)) return null
        // File(URI) rejects non-hierarchical URIs and those with an authority or query, and any
        // such failure yields null.
        val file = runCatching { File(URI(url)) }.getOrNull() ?: return null
        // Directories and missing paths yield null, and callers treat that as "not local".
        return file.takeIf { it.isFile }
    }

    private fun sha1(value: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(value.toByteArray(Charsets.UTF_8))
        // The digest is 20 bytes, which gives 40 lowercase hex characters.
        return digest.joinToString("") { "%02x".format(Locale.US, it) }
    }

    /**
     * A Session is shared by every connection coroutine it was captured by, which is why the
     * target map is concurrent.
     */
    private class Session(
        val token: String,
        val media: CastMedia,
        val targets: ConcurrentHashMap<String, Target>,
    )

    /**
     * headers are the media's request headers sent upstream, and localFile, when set, makes the
     * target served from disk instead of fetched.
     */
    private data class Target(
        val url: String,
        val kind: TargetKind,
        val headers: Map<String, String> = emptyMap(),
        val localFile: File? = null,
    )

    private enum class TargetKind {
        PLAYLIST,
        SEGMENT,
        KEY,
        PROGRESSIVE,
    }

    companion object {
        private const val TAG = "CastRelayServer"
        /** [EndpointSettings] key of the address that relay URLs name (default: [lanIpv4]). */
        const val KEY_ADVERTISED_ADDRESS = "cast_relay_address"
        /**
         * 64 KiB is used by both the file loop and the upstream copy loop.
         */
        private const val BUFFER_SIZE = 64 * 1024
        private const val MIME_M3U8 = "application/vnd.apple.mpegurl"
        private const val MIME_TS = "video/mp2t"
        private const val MIME_M4S = "video/iso.segment"
        private const val MIME_MP4 = "video/mp4"
        private const val MIME_OCTET = "application/octet-stream"
        private const val MIME_TEXT = "text/plain; charset=utf-8"
        private const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
    }
}
