// Stand-in for a DLNA TV on the LAN (a UPnP MediaRenderer with AVTransport:1), on 127.0.0.1: it
// answers SSDP M-SEARCH on its UDP port with its LOCATION, serves its device description over
// HTTP and answers the AVTransport actions with a kept state; a URI it is given is really fetched
// (a playlist and the first entry it names, down to a segment).
package stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class DlnaTv(val name: String = "Stub TV") : AutoCloseable {
    @Volatile var uri = ""
    @Volatile var title = ""
    @Volatile var transportState = "NO_MEDIA_PRESENT"
    @Volatile var positionMs = 0L

    /** Paths of the URIs the TV pulled, in order. */
    val fetched = CopyOnWriteArrayList<String>()

    private val client = OkHttpClient()
    private val http = StubServer(::route).start()
    private val udp = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))

    /** The UDP port it answers M-SEARCH on. */
    val ssdpPort: Int get() = udp.localPort

    /** host:port of its HTTP server. */
    val address: String get() = http.base.removePrefix("http://")

    init {
        thread(isDaemon = true) { answerSearches() }
    }

    private fun answerSearches() {
        val buffer = ByteArray(2048)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            try { udp.receive(packet) } catch (_: Exception) { return }
            val text = String(packet.data, 0, packet.length)
            val st = Regex("(?im)^ST:\\s*(.+)$").find(text)?.groupValues?.get(1)?.trim()
            // Any ST is answered and echoed back, unlike a UPnP device, which answers only
            // ssdp:all, upnp:rootdevice and the UDN and types it offers.
            if (!text.startsWith("M-SEARCH") || st == null) continue
            val reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
                "LOCATION: ${http.base}/description.xml\r\nST: $st\r\nUSN: $UDN::$st\r\n\r\n").toByteArray()
            udp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
        }
    }

    /**
     * The description lists RenderingControl, but only the AVTransport control path is served. Its
     * RenderingControl URL gets 404, unlike a real renderer.
     */
    private fun route(request: RecordedRequest): MockResponse = when (request.url.encodedPath) {
        "/description.xml" -> xml(200, DESCRIPTION.replace("NAME", name))
        CONTROL -> control(request.headers["SOAPACTION"].orEmpty().substringAfter('#').trim('"'), request.body?.utf8().orEmpty())
        else -> MockResponse.Builder().code(404).build()
    }

    private fun control(action: String, body: String): MockResponse {
        fun arg(name: String) = unescape(Regex("<$name>([^<]*)</$name>").find(body)?.groupValues?.get(1).orEmpty())
        // The position stays put while PLAYING and TrackDuration is always 0:10:00, unlike a real
        // renderer, which reports the media's own clock and length. Seek takes only whole-second
        // H:MM:SS targets.
        val out = when (action) {
            "SetAVTransportURI" -> {
                uri = arg("CurrentURI")
                title = unescape(Regex("<dc:title>([^<]*)</dc:title>").find(arg("CurrentURIMetaData"))?.groupValues?.get(1).orEmpty())
                transportState = "STOPPED"
                positionMs = 0
                if (!pull(uri)) return fault(716, "Resource not found")
                ""
            }
            "Play" -> if (uri.isEmpty()) return fault() else "".also { transportState = "PLAYING" }
            "Pause" -> if (transportState != "PLAYING") return fault() else "".also { transportState = "PAUSED_PLAYBACK" }
            "Stop" -> "".also { transportState = "STOPPED" }
            "Seek" -> "".also { positionMs = arg("Target").split(':').fold(0L) { t, p -> t * 60 + p.toLong() } * 1000 }
            "GetTransportInfo" -> "<CurrentTransportState>$transportState</CurrentTransportState>" +
                "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>"
            "GetPositionInfo" -> "<Track>1</Track><TrackDuration>0:10:00</TrackDuration><TrackURI>${escape(uri)}</TrackURI>" +
                "<RelTime>${positionMs / 3600000}:%02d:%02d</RelTime>".format(positionMs / 60000 % 60, positionMs / 1000 % 60)
            else -> return fault(401, "Invalid Action")
        }
        return xml(200, envelope("<u:${action}Response xmlns:u=\"$AV_TRANSPORT\">$out</u:${action}Response>"))
    }

    /** Pulls [url]; for a playlist, also the first entry it names. False when [url] cannot be had. */
    private fun pull(url: String): Boolean {
        val bytes = runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { if (it.isSuccessful) it.body.bytes() else null }
        }.getOrNull() ?: return false
        fetched += url.toHttpUrl().encodedPath
        val text = String(bytes)
        val next = text.takeIf { it.startsWith("#EXTM3U") }?.lines()?.map { it.trim() }
            ?.firstOrNull { it.isNotEmpty() && !it.startsWith("#") } ?: return true
        return pull(url.toHttpUrl().resolve(next).toString())
    }

    private fun fault(code: Int = 701, text: String = "Transition not available") = xml(500, envelope(
        "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
            "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>$code</errorCode>" +
            "<errorDescription>$text</errorDescription></UPnPError></detail></s:Fault>"))

    private fun xml(code: Int, body: String) =
        MockResponse.Builder().code(code).setHeader("Content-Type", "text/xml; charset=\"utf-8\"").body(body).build()

    private fun envelope(body: String) = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
        "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$body</s:Body></s:Envelope>"

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")

    override fun close() {
        udp.close()
        http.close()
    }

    private companion object {
        const val UDN = "uuid:5f1c0de0-0000-4000-8000-000000000001"
        const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
        const val CONTROL = "/upnp/control/AVTransport1"
        val DESCRIPTION = """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>NAME</friendlyName>
<manufacturer>Stub</manufacturer><modelName>DLNA TV</modelName><UDN>$UDN</UDN><serviceList>
<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType><controlURL>/upnp/control/RenderingControl1</controlURL></service>
<service><serviceType>$AV_TRANSPORT</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><controlURL>$CONTROL</controlURL></service>
</serviceList></device></root>"""
    }
}
