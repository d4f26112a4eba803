// Stand-in for the third-party danmaku service that the video API's `app.config.danmu` entry names:
// GET ?url=<episode address> answers the rows kept for that address in stubs/data/hive/danmaku.json
// (`danmuku` or `danmu`, rows as arrays or objects); an address without rows gets an empty list.
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import mockwebserver3.MockResponse

class DanmakuApi : AutoCloseable {
    private val rows = Json.parseToJsonElement(HiveApi.resource("danmaku.json")).jsonObject
    private val server = StubServer { request ->
        val body = rows[request.url.queryParameter("url")]?.toString() ?: """{"danmuku":[]}"""
        MockResponse.Builder().setHeader("Content-Type", "application/json").body(body).build()
    }

    /** The address for `app.config.danmu`; the episode address is added as `url=`. */
    val url: String get() = "${server.base}/danmu/"

    fun start(): DanmakuApi = apply { server.start() }

    override fun close() = server.close()
}
