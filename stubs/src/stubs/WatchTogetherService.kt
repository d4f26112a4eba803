// Stand-in for the VideoTogether watch-together service: REST /timestamp, /room/get, /room/update
// and the WebSocket /ws (/room/join, /room/update, /room/update_member, replay_timestamp), with
// rooms in memory. A room goes when its host's socket closes.
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class WatchTogetherService : AutoCloseable {
    private class Room(val name: String) {
        val fields = mutableMapOf<String, JsonElement>()
        var host: WebSocket? = null
        val members = linkedSetOf<WebSocket>()
        fun json() = JsonObject(fields + mapOf("name" to JsonPrimitive(name), "memberCount" to JsonPrimitive(members.size)))
    }

    private val rooms = mutableMapOf<String, Room>()
    private val server = StubServer(::route).start()
    val base: String get() = server.base

    private fun now() = System.currentTimeMillis() / 1000.0

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.url
        val body = synchronized(rooms) {
            when (url.encodedPath) {
                "/timestamp" -> """{"timestamp":${now()},"vtVersion":1}"""
                "/room/get" -> rooms[url.queryParameter("name")]?.json()?.toString() ?: NO_ROOM
                "/room/update" -> update(url.queryParameterNames.associateWith { typed(it, url.queryParameter(it).orEmpty()) }, null).toString()
                "/ws" -> return MockResponse.Builder().webSocketUpgrade(Listener()).build()
                else -> return MockResponse.Builder().code(404).build()
            }
        }
        return MockResponse.Builder().setHeader("Content-Type", "application/json").body(body).build()
    }

    /** Creates or updates the room named in [fields]; a socket that sends updates is the host. */
    private fun update(fields: Map<String, JsonElement>, from: WebSocket?): JsonObject {
        val room = rooms.getOrPut(fields["name"]!!.jsonPrimitive.content) { Room(fields["name"]!!.jsonPrimitive.content) }
        room.fields.putAll(fields.filterKeys { it in ROOM_KEYS })
        room.fields["lastUpdateServerTime"] = JsonPrimitive(now())
        if (from != null) {
            room.host = from
            room.members += from
        }
        return room.json()
    }

    private fun send(ws: WebSocket, method: String, data: JsonObject) =
        ws.send(buildJsonObject { put("method", JsonPrimitive(method)); put("data", data) }.toString())

    private fun broadcast(room: Room, method: String) = room.members.forEach { send(it, method, room.json()) }

    private inner class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = Json.parseToJsonElement(text).jsonObject
            val method = frame["method"]!!.jsonPrimitive.content
            val data = frame["data"]?.jsonObject ?: JsonObject(emptyMap())
            fun room(key: String) = rooms[data[key]?.jsonPrimitive?.content]
            synchronized(rooms) {
                when (method) {
                    "/room/join" -> room("name")?.also { it.members += webSocket; broadcast(it, method) }
                        ?: webSocket.send("""{"method":"$method","errorMessage":$NO_ROOM_TEXT}""")
                    "/room/update" -> broadcast(rooms.getValue(update(data, webSocket)["name"]!!.jsonPrimitive.content), method)
                    "/room/update_member" -> room("roomName")?.let { send(webSocket, method, it.json()) }
                        ?: webSocket.send("""{"method":"$method","errorMessage":$NO_ROOM_TEXT}""")
                    "replay_timestamp" -> send(webSocket, method, buildJsonObject {
                        put("sendLocalTimestamp", data["sendLocalTimestamp"]!!)
                        put("receiveServerTimestamp", JsonPrimitive(now()))
                        put("sendServerTimestamp", JsonPrimitive(now()))
                    })
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        /** A member leaves: the others get the new count; a host leaving ends the room. */
        private fun gone(webSocket: WebSocket) = synchronized(rooms) {
            rooms.values.filter { webSocket in it.members }.forEach { room ->
                room.members -= webSocket
                if (room.host === webSocket) rooms.remove(room.name) else broadcast(room, "/room/update")
            }
        }
    }

    override fun close() = server.close()

    private companion object {
        const val NO_ROOM_TEXT = "\"房间不存在\""
        const val NO_ROOM = """{"errorMessage":$NO_ROOM_TEXT}"""
        val ROOM_KEYS = setOf("playbackRate", "currentTime", "paused", "url", "duration", "lastUpdateClientTime", "videoTitle", "m3u8Url")
        val NUMBERS = setOf("playbackRate", "currentTime", "duration", "lastUpdateClientTime")

        /** REST query values as the JSON types the room holds. */
        fun typed(key: String, value: String): JsonPrimitive = when {
            key in NUMBERS -> JsonPrimitive(value.toDouble())
            key == "paused" -> JsonPrimitive(value.toBoolean())
            else -> JsonPrimitive(value)
        }
    }
}
