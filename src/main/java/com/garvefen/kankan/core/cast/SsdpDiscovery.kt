/*
 * Finds UPnP/DLNA renderers on the network and turns their device descriptions into CastDevice
 * values. discover sends two SSDP M-SEARCH datagrams to a configurable group and port, then reads
 * replies until a deadline. For each new LOCATION it calls describe; describeManual instead builds
 * candidate description URLs from user input and probes them over plain HTTP. Both paths share
 * fetchText (an OkHttp GET) and parseDescription (an XML pull scan), and keep only devices whose
 * hasAvTransport is true. discover holds a Wi-Fi multicast lock for the whole search and releases
 * it together with the socket in every exit path.
 */
package com.garvefen.kankan.core.cast

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import android.util.Xml
import com.garvefen.kankan.core.network.EndpointSettings
import java.io.StringReader
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

/**
 * 投屏设备发现：组合 SSDP 多播搜索与手动 IP/HTTP 探测，均抓取 UPnP/DLNA 设备描述并筛出含 AVTransport
 * 服务的 MediaRenderer 设备。
 */
class SsdpDiscovery(
    context: Context,
    private val client: OkHttpClient,
) {
    /**
     * The application context is used for the Wi-Fi service and EndpointSettings, so the caller's
     * context is not kept.
     */
    private val appContext = context.applicationContext

    /**
     * 发送两次 SSDP 搜索，在 [timeoutMs]（至少 1 秒）内收集响应，返回已去重的支持 AVTransport 的设备。
     */
    suspend fun discover(timeoutMs: Long = DEFAULT_TIMEOUT_MS): List<CastDevice> =
        withContext(Dispatchers.IO) {
            val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // Lock failures become null and the search continues without the lock. With reference
            // counting off, one release call frees the lock however often acquire ran.
            val multicastLock = runCatching {
                wifi?.createMulticastLock(MULTICAST_LOCK_TAG)?.apply {
                    setReferenceCounted(false)
                    acquire()
                }
            }.getOrNull()

            // The socket is created unbound so reuseAddress can be set before the explicit bind
            // below. If creation fails, the lock is released and an empty list is returned.
            val socket = runCatching { MulticastSocket(null) }.getOrNull()
                ?: return@withContext emptyList<CastDevice>().also { releaseLock(multicastLock) }

            try {
                socket.reuseAddress = true
                // Port 0 binds an ephemeral local port; replies to an M-SEARCH come back to
                // whatever port sent it.
                socket.bind(InetSocketAddress(0))
                socket.soTimeout = SOCKET_TIMEOUT_MS

                val endpoints = EndpointSettings(appContext)
                val group = InetAddress.getByName(endpoints.get(KEY_SSDP_GROUP, SSDP_ADDRESS))
                val port = endpoints.get(KEY_SSDP_PORT, SSDP_PORT.toString()).toInt()
                // A failed join is ignored, because replies to the search are addressed to this
                // socket, not to the group.
                runCatching { socket.joinGroup(InetSocketAddress(group, port), null) }

                sendSearch(socket, group, port, MEDIA_RENDERER_ST)
                sendSearch(socket, group, port, ROOT_DEVICE_ST)

                // A timeout of 300 becomes 1000 ms. The deadline is only checked between receives,
                // and describe fetches run inside the loop, so a search can run past it.
                val deadline = System.currentTimeMillis() + timeoutMs.coerceAtLeast(MIN_TIMEOUT_MS)
                val locations = LinkedHashSet<String>()
                val results = ArrayList<CastDevice>()
                // One buffer is reused for every packet, which is safe because each packet is
                // decoded to a String before the next receive. Datagrams longer than 4096 bytes
                // are truncated.
                val buffer = ByteArray(4096)

                while (System.currentTimeMillis() < deadline) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        // A 500 ms receive timeout just returns to the deadline check, so an idle
                        // network cannot block past the deadline by more than that.
                        continue
                    } catch (error: Exception) {
                        Log.w(TAG, "", error)
                        // Any other socket error ends collection but keeps the devices gathered so
                        // far.
                        break
                    }

                    val message = String(packet.data, 0, packet.length, Charsets.UTF_8)
                    val headers = parseHeaders(message)
                    val location = headers["location"]?.takeIf { it.isNotBlank() } ?: continue
                    val headerValue = headers["st"].orEmpty()
                    // Replies without an ST header are accepted, as are MediaRenderer types and
                    // the root-device type; other ST values are skipped.
                    val interesting = headerValue.isBlank() ||
                        headerValue.contains("MediaRenderer", ignoreCase = true) ||
                        headerValue.equals("upnp:rootdevice", ignoreCase = true)
                    if (!interesting) continue
                    // Deduplicating on LOCATION before describe means each description URL is
                    // fetched at most once per search.
                    if (!locations.add(location)) continue

                    val device = describe(location) ?: continue
                    if (device.hasAvTransport) results.add(device)
                }

                // A second pass removes devices sharing a UDN (or, without one, a location),
                // keeping the first in arrival order.
                val seen = HashSet<String>()
                val unique = ArrayList<CastDevice>()
                for (result in results) {
                    val key = result.id.ifBlank { result.location }
                    if (seen.add(key)) unique.add(result)
                }
                unique
            } catch (error: Exception) {
                Log.w(TAG, "", error)
                emptyList()
            } finally {
                runCatching { socket.close() }
                releaseLock(multicastLock)
            }
        }

    /** 抓取单个描述 URL 并解析设备；失败返回 null。 */
    suspend fun describe(location: String): CastDevice? = withContext(Dispatchers.IO) {
        // Network, HTTP status and body errors all yield null rather than throwing.
        val xml = runCatching { fetchText(location) }.getOrNull() ?: return@withContext null
        parseDescription(xml, location)
    }

    /**
     * 手动添加渲染器（SSDP 盲区兜底）：输入完整描述 URL 或 "IP[:端口]"；按常见 UPnP 描述路径
     * 逐一探测并返回首个可用 AVTransport 设备。纯 HTTP 探测，多播失败时仍可连通。
     */
    suspend fun describeManual(input: String): CastDevice? = withContext(Dispatchers.IO) {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return@withContext null
        val candidates = mutableListOf<String>()
        if (trimmed.startsWith("http://", true) || trimmed.startsWith("https://", true)) {
            candidates += trimmed
            val base = trimmed.trimEnd('/')
            candidates += "$base/description.xml"
            candidates += "$base/rootDesc.xml"
            candidates += "$base/dmr"
        } else {
            val hostPort = trimmed.removePrefix("http://").removePrefix("https://").trimEnd('/')
            val hasPort = hostPort.contains(':')
            val bases = listOf(hostPort)
            for (base in bases) {
                if (base.contains(':')) {
                    candidates += "http://$base/description.xml"
                    candidates += "http://$base/rootDesc.xml"
                    candidates += "http://$base/dmr"
                } else {
                    for (port in COMMON_PORTS) {
                        candidates += "http://$base:$port/description.xml"
                        candidates += "http://$base:$port/rootDesc.xml"
                        candidates += "http://$base:$port/dmr"
                    }
                }
            }
        }
        // Candidates are tried in order and each failure costs one HTTP request; the first
        // description with AVTransport wins, and parseable non-AVTransport devices are skipped.
        for (url in candidates.distinct()) {
            val xml = runCatching { fetchText(url) }.getOrNull() ?: continue
            val device = parseDescription(xml, url) ?: continue
            if (device.hasAvTransport) return@withContext device
        }
        null
    }

    private suspend fun sendSearch(socket: MulticastSocket, group: InetAddress, port: Int, st: String) {
        val message = buildString {
            // The HOST header always names the default address and port, even when the packet goes
            // to an overridden group.
            append("M-SEARCH * HTTP/1.1\r\nHOST: $SSDP_ADDRESS:$SSDP_PORT\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: ")
            append(st).append("\r\n\r\n")
        }
        val bytes = message.toByteArray(Charsets.UTF_8)
        runCatching {
            socket.send(DatagramPacket(bytes, bytes.size, group, port))
        }.onFailure { Log.w(TAG, "", it) }
        // A 120 ms pause separates the two searches.
        delay(120)
    }

    private fun parseHeaders(message: String): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        for (line in message.lineSequence().drop(1)) {
            val colon = line.indexOf(':')
            if (colon <= 0) continue
            val key = line.substring(0, colon).trim().lowercase(Locale.US)
            val value = line.substring(colon + 1).trim()
            map[key] = value
        }
        return map
    }

    private fun fetchText(url: String): String {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "text/xml, application/xml, */*")
            .header("User-Agent", USER_AGENT)
            .get()
            .build()
        // use closes the response; a non-2xx status throws CastException, which callers turn into
        // null.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw CastException("HTTP ${response.code}")
            return response.body.string()
        }
    }

    private fun parseDescription(xml: String, location: String): CastDevice? {
        return runCatching {
            val parser = Xml.newPullParser()
            // With namespaces off, parser.name is the raw tag name and is matched after
            // lowercasing.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(StringReader(xml))

            var friendlyName = ""
            var manufacturer = ""
            var modelName = ""
            var udn = ""
            var deviceType = ""
            var hasRenderer = false
            var avControlUrl = ""
            var serviceType = ""

            // The scan is flat over all nested devices. friendlyName, manufacturer, modelName and
            // udn keep the last value seen.
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    when (parser.name.lowercase(Locale.US)) {
                        "friendlyname" -> friendlyName = parser.nextText().trim()
                        "manufacturer" -> manufacturer = parser.nextText().trim()
                        "modelname" -> modelName = parser.nextText().trim()
                        "udn" -> udn = parser.nextText().trim()
                        "devicetype" -> {
                            // 只保留首个 deviceType，但任一设备为 MediaRenderer 即视为渲染器
                            val type = parser.nextText().trim()
                            if (deviceType.isBlank()) deviceType = type
                            if (type.contains("MediaRenderer", true)) hasRenderer = true
                        }
                        "servicetype" -> serviceType = parser.nextText().trim()
                        "controlurl" -> {
                            val url = parser.nextText().trim()
                            // A controlURL is taken only when the most recently seen serviceType
                            // contains AVTransport, so the scan relies on serviceType appearing
                            // before controlURL in each service. Only the first such URL is kept.
                            if (serviceType.contains("AVTransport", true) && avControlUrl.isBlank()) {
                                avControlUrl = url
                            }
                        }
                    }
                }
                event = parser.next()
            }

            // A description with no deviceType at all is still treated as a renderer.
            val isRenderer = hasRenderer || deviceType.isBlank()
            if (!isRenderer) return@runCatching null

            CastDevice(
                id = udn.ifBlank { location },
                name = friendlyName,
                location = location,
                controlUrl = resolveUrl(location, avControlUrl).orEmpty(),
                manufacturer = manufacturer,
                modelName = modelName,
                address = runCatching { URI(location).authority.orEmpty() }.getOrDefault(""),
            )
        }.getOrNull()
    }

    private fun resolveUrl(base: String, candidate: String): String? {
        if (candidate.isBlank()) return null
        return runCatching { URI(base).resolve(candidate).toString() }.getOrNull()
    }

    private fun releaseLock(lock: WifiManager.MulticastLock?) {
        runCatching {
            // The isHeld check and runCatching make this a no-op for a null, unheld or failing
            // lock.
            if (lock != null && lock.isHeld) lock.release()
        }
    }

    companion object {
        private const val TAG = "SsdpDiscovery"
        private const val SSDP_ADDRESS = "239.255.255.250"
        private const val SSDP_PORT = 1900
        /** [EndpointSettings] keys of the SSDP group and port that searches go to. */
        const val KEY_SSDP_GROUP = "cast_ssdp_group"
        const val KEY_SSDP_PORT = "cast_ssdp_port"
        const val MEDIA_RENDERER_ST = "urn:schemas-upnp-org:device:MediaRenderer:1"
        private const val ROOT_DEVICE_ST = "upnp:rootdevice"
        private const val MULTICAST_LOCK_TAG = "kankan:ssdp"
        /**
         * Caps each blocking receive, bounding how long the loop can wait before it rechecks the
         * deadline.
         */
        private const val SOCKET_TIMEOUT_MS = 500
        private const val MIN_TIMEOUT_MS = 1000L
        const val DEFAULT_TIMEOUT_MS = 5_000L
        private const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/126.0.0.0 Mobile Safari/537.36"
        /**
         * Ports tried in this order when manual input has no port.
         */
        private val COMMON_PORTS = listOf(1400, 49152, 9197, 8080, 80)
    }
}
