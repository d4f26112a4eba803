// Stand-in media: the files that the video API stand-in names as play addresses, served from
// stubs/data/media (on the test class path as /stubs/media): an MP4 that honours Range, and an
// HLS playlist whose segments are AES-128 encrypted with the key it names.
package stubs

import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okio.Buffer

object MediaFiles {
    const val PREFIX = "/media/"

    fun bytes(name: String): ByteArray? =
        MediaFiles::class.java.getResourceAsStream("/stubs/media/$name")?.use { it.readBytes() }

    /** GET /media/<name>: the file, or the part a `Range: bytes=a-b` asks for; null off /media/. */
    fun respond(request: RecordedRequest): MockResponse? {
        val path = request.url.encodedPath
        if (!path.startsWith(PREFIX)) return null
        val name = path.removePrefix(PREFIX)
        val data = bytes(name) ?: return MockResponse.Builder().code(404).build()
        val type = when {
            name.endsWith(".mp4") -> "video/mp4"
            name.endsWith(".m3u8") -> "application/vnd.apple.mpegurl"
            name.endsWith(".ts") -> "video/mp2t"
            else -> "application/octet-stream"
        }
        val builder = MockResponse.Builder().setHeader("Content-Type", type).setHeader("Accept-Ranges", "bytes")
        val range = request.headers["Range"]?.let { Regex("""bytes=(\d*)-(\d*)""").find(it) }
        if (range == null) return builder.body(Buffer().write(data)).build()
        val (from, to) = range.destructured
        val start = from.toLongOrNull() ?: (data.size - (to.toLongOrNull() ?: 0L))
        val end = if (from.isEmpty()) data.size - 1L else (to.toLongOrNull() ?: (data.size - 1L)).coerceAtMost(data.size - 1L)
        if (start < 0 || start >= data.size || end < start) {
            return builder.code(416).setHeader("Content-Range", "bytes */${data.size}").build()
        }
        return builder.code(206)
            .setHeader("Content-Range", "bytes $start-$end/${data.size}")
            .body(Buffer().write(data, start.toInt(), (end - start + 1).toInt()))
            .build()
    }
}
