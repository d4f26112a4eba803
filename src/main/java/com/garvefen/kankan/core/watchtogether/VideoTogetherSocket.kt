/*
 * Keeps one OkHttp WebSocket to the watch-together server, wraps outgoing calls as method/data
 * JSON frames, and turns each incoming text line into an event. Listener callbacks run on OkHttp's
 * threads and only push into the unbounded inbox; one coroutine in scope drains it into events, so
 * arrival order is kept. The volatile ws field marks the current socket: every callback first
 * checks that its socket is still ws, so callbacks from a replaced or closed socket are dropped.
 */
package com.garvefen.kankan.core.watchtogether

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 一起看 WebSocket 客户端（[VideoTogetherEndpoints.wsUrl]）。
 *
 * 帧格式 `{"method": "...", "data": {...}}`；一个服务端帧可含多行 JSON；错误帧带 `errorMessage`。
 * 事件按到达顺序经 [scope] 发到 [events]。
 */
class VideoTogetherSocket(
    private val http: OkHttpClient,
    private val scope: CoroutineScope,
) {
    /** Socket events. / Socket 事件。 */
    sealed interface Event {
        data object Open : Event

        /** Connection closed or failed. / 连接关闭或失败。 */
        data class Closed(val reason: String) : Event

        data class Message(val method: String, val data: JsonObject?, val error: String?) : Event
    }

    private val inbox = Channel<Event>(Channel.UNLIMITED)
    /**
     * No replay and no buffer: emit waits for current collectors, and an event forwarded while
     * none collect is not kept.
     */
    private val _events = MutableSharedFlow<Event>()
    val events: SharedFlow<Event> = _events.asSharedFlow()

    @Volatile private var ws: WebSocket? = null

    /** Connected or connecting. / 已连接或正在连接。 */
    val isOpen: Boolean get() = ws != null

    init {
        // Runs as long as scope is active; the loop suspends while the inbox is empty.
        scope.launch { for (event in inbox) _events.emit(event) }
    }

    /** Opens [url], closing any earlier connection. / 连接 [url]，先关闭旧连接。 */
    fun connect(url: String) {
        // Nulling ws before the new socket is stored makes the old socket's listener ignore its
        // own shutdown, so no stale Closed event arrives.
        close()
        val request = Request.Builder().url(url).build()
        ws = http.newWebSocket(request, Listener())
    }

    /** Sends one frame; false when not connected. / 发送一帧；未连接时返回 false。 */
    fun send(method: String, data: JsonObject): Boolean {
        val frame = buildJsonObject {
            put("method", JsonPrimitive(method))
            put("data", data)
        }
        // A null ws gives false; otherwise this is OkHttp's own send result, which is false once
        // that socket is closing or its outgoing queue is full.
        return ws?.send(frame.toString()) ?: false
    }

    /** Closes without a [Event.Closed] event. / 主动关闭，不发 [Event.Closed]。 */
    fun close() {
        val old = ws
        ws = null
        old?.close(1000, null)
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (ws === webSocket) inbox.trySend(Event.Open)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (ws !== webSocket) return
            text.lineSequence().filter { it.isNotBlank() }.forEach { line ->
                parse(line)?.let { inbox.trySend(it) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close with code 1000 so the closing handshake completes, then
            // reports the server's reason.
            webSocket.close(1000, null)
            closed(webSocket, reason)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            closed(webSocket, t.message ?: t.javaClass.simpleName)
        }

        private fun closed(webSocket: WebSocket, reason: String) {
            if (ws !== webSocket) return
            ws = null
            inbox.trySend(Event.Closed(reason))
        }
    }

    private fun parse(line: String): Event.Message? {
        // A line that is not valid JSON or not a JSON object yields null and is skipped; lines
        // whose method is missing or JSON null are skipped too.
        val obj = runCatching { watchTogetherJson.parseToJsonElement(line).jsonObject }.getOrNull() ?: return null
        val method = obj["method"]?.jsonPrimitive?.contentOrNull ?: return null
        val data = obj["data"] as? JsonObject
        // A top-level errorMessage wins over one inside data; e.g.
        // {"method":"m","data":{"errorMessage":"x"}} gives Message("m", data, "x").
        val error = ((obj["errorMessage"] ?: data?.get("errorMessage")) as? JsonPrimitive)?.contentOrNull
        return Event.Message(method, data, error)
    }
}
