// Stand-in for the update server (BuildConfig.UPDATE_JSON_URL and the APK it names): serves the
// manifests in stubs/data/update (/update/newer.json, same.json, bad-md5.json) with their apkUrl,
// apkSize and apkMd5 filled in for an APK of random bytes made at start (/update/kankan-<code>.apk).
package stubs

import java.security.MessageDigest
import kotlin.random.Random
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okio.Buffer

class UpdateServer : AutoCloseable {
    /** The APK body: any bytes, made at start. */
    val apk: ByteArray = Random.nextBytes(48 * 1024)
    val apkMd5: String = MessageDigest.getInstance("MD5").digest(apk).joinToString("") { "%02x".format(it) }

    /** Paths asked for, in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val server = StubServer(::respond).start()

    /** Address of the manifest [name] (newer, same, bad-md5; any other name answers 500). */
    fun manifestUrl(name: String): String = "${server.base}/update/$name.json"

    private fun respond(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        requests += path
        if (path.endsWith(".apk")) {
            return MockResponse.Builder().setHeader("Content-Type", "application/vnd.android.package-archive")
                .body(Buffer().write(apk)).build()
        }
        val name = path.removePrefix("/update/")
        val text = UpdateServer::class.java.getResourceAsStream("/stubs/update/$name")?.use { String(it.readBytes()) }
            ?: return MockResponse.Builder().code(500).body("unavailable").build()
        val json = text.replace("{base}", server.base).replace("{size}", apk.size.toString()).replace("{md5}", apkMd5)
        return MockResponse.Builder().setHeader("Content-Type", "application/json").body(json).build()
    }

    override fun close() = server.close()
}
