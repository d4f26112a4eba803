/*
 * Runs one watch-together room session at a time over REST and a socket. Entering a room first
 * syncs the clock from the timestamp API. It then creates the room (host) or fetches it (guest)
 * over REST, connects the socket, waits for the join reply and starts periodic host-report,
 * member-report and rejoin loops. Every socket event passes through onSocketEvent, and room data
 * lands in applyRoom. applyRoom refreshes the InRoom state and, for a guest playing the host's
 * video, drives the bound SyncTarget on the main thread. Volatile fields shared by these paths
 * hold the bound player, the clock offset and the timing marks.
 */
package com.garvefen.kankan.core.watchtogether

import com.garvefen.kankan.core.watchtogether.VideoTogetherException.Kind
import com.garvefen.kankan.core.watchtogether.VideoTogetherProtocol.MD5_EMPTY
import com.garvefen.kankan.core.watchtogether.VideoTogetherProtocol.METHOD_REPLAY_TIMESTAMP
import com.garvefen.kankan.core.watchtogether.VideoTogetherProtocol.METHOD_ROOM_JOIN
import com.garvefen.kankan.core.watchtogether.VideoTogetherProtocol.METHOD_ROOM_UPDATE
import com.garvefen.kankan.core.watchtogether.VideoTogetherProtocol.METHOD_ROOM_UPDATE_MEMBER
import com.garvefen.kankan.core.watchtogether.VideoTogetherSocket.Event
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Null for every state other than InRoom, so callers such as setRoom and onSocketEvent can ignore
 * work outside a room.
 */
internal val WatchTogetherState.inRoom: WatchTogetherState.InRoom?
    get() = this as? WatchTogetherState.InRoom

/**
 * A host always gets null here, so applyRoom never drives a host's own player.
 */
internal val WatchTogetherState.InRoom.followVideo: WatchTogetherVideo?
    get() = hostVideo?.takeIf { !isHost }

/**
 * Compares in milliseconds after scaling the seconds value; a value of 0 or less means no update
 * has been seen yet and is never stale. Example: last 100.0 s, now 115_001 ms, timeout 15_000
 * gives 115_001 - 100_000 = 15_001 > 15_000, so true; at 115_000 it is false.
 */
internal fun isHostUpdateStale(
    lastUpdateServerTimeSec: Double,
    nowServerMs: Long,
    timeoutMs: Long,
): Boolean {
    if (lastUpdateServerTimeSec <= 0.0) return false
    return nowServerMs - (lastUpdateServerTimeSec * 1000.0).toLong() > timeoutMs
}

/**
 * 一起看会话：建房 / 进房 / 退出，房主上报播放状态，观众跟随。
 *
 * 房主每 [VideoTogetherProtocol.TICK_MS] 上报一次视频与进度；观众按房间数据驱动绑定的 [SyncTarget]
 * （漂移超过 [VideoTogetherProtocol.SYNC_THRESHOLD_MS] 才 seek，seek 后 [VideoTogetherProtocol.SEEK_SETTLE_MS]
 * 内不再纠偏）；成员信息与对时（`replay_timestamp`）每 [VideoTogetherProtocol.MEMBER_REPORT_MS] 一次；
 * 每 [VideoTogetherProtocol.REJOIN_MS] 重新加入一次。
 */
class WatchTogetherController(
    private val appScope: CoroutineScope,
    private val api: VideoTogetherApi,
    private val socket: VideoTogetherSocket,
    private val nicknameStore: NicknameStore,
) {
    private val _state = MutableStateFlow<WatchTogetherState>(WatchTogetherState.Idle)
    val state: StateFlow<WatchTogetherState> = _state.asStateFlow()

    /**
     * tryEmit never suspends; with no collector the event is dropped, and with collectors it fails
     * once the 8 buffered slots are full.
     */
    private val _events = MutableSharedFlow<WatchTogetherEvent>(extraBufferCapacity = 8)
    val events: Flow<WatchTogetherEvent> = _events.asSharedFlow()

    /** Saved nickname, or a derived one that is saved from now on. */
    val currentNickname: String get() = nicknameStore.getOrCreate(null)

    /** 本机在房间里的用户 id（tempUser）。 */
    private val userId = UUID.randomUUID().toString()

    /**
     * Written by attach/detach on the caller's thread and read by session loops and the socket
     * collector, hence volatile.
     */
    @Volatile private var target: SyncTarget? = null
    @Volatile private var video: WatchTogetherVideo? = null
    @Volatile private var title: String = ""
    @Volatile private var session: Job? = null
    /** 服务器时间 - 本机时间，毫秒。 */
    @Volatile private var clockOffsetMs = 0L
    /**
     * Server time in seconds from the last applied room. It stays 0.0 until one arrives, which
     * isHostUpdateStale treats as not stale.
     */
    @Volatile private var lastHostUpdateSec = 0.0
    /**
     * Local time of the last corrective seek, which gates the SEEK_SETTLE_MS window in applyRoom.
     */
    @Volatile private var lastSeekAtMs = 0L
    /**
     * Set only on the first Closed while in a room; reportMember measures its give-up deadline
     * from it.
     */
    @Volatile private var disconnectedAtMs = 0L

    init {
        // Collects for the controller's whole life on appScope, so replies that request() awaits
        // also reach onSocketEvent.
        appScope.launch { socket.events.collect(SocketEventCollector(this@WatchTogetherController)) }
    }

    fun suggestedNickname(accountName: String?): String = nicknameStore.getOrCreate(accountName)

    /**
     * Binds the player: a host reports [target]'s state with [video], a guest's [target] follows
     * the host while it plays the host's video.
     */
    fun attach(target: SyncTarget, video: WatchTogetherVideo?, title: String = "") {
        // Plain field writes; they take effect at the next report or applyRoom, without a state
        // change.
        this.target = target
        this.video = video
        this.title = title
    }

    fun detach(target: SyncTarget) {
        // The identity check keeps a late detach from an old player from unbinding a newer one.
        if (this.target === target) this.target = null
    }

    suspend fun createRoom(nickname: String = currentNickname): Result<WatchTogetherState.InRoom> {
        // The code is generated locally, and Creating is published before any network call.
        val code = RoomLink.generateCode()
        _state.value = WatchTogetherState.Creating(code)
        return enter(code, nickname, host = true)
    }

    suspend fun joinRoom(code: String, nickname: String): Result<WatchTogetherState.InRoom> {
        val clean = RoomLink.normalize(code)
        // Validates the normalized code, and the Error state carries that cleaned code.
        if (!RoomLink.isValid(clean)) {
            _state.value = WatchTogetherState.Error("房间码格式不对", clean)
            return Result.failure(IllegalArgumentException("房间码格式不对"))
        }
        _state.value = WatchTogetherState.Joining(clean)
        return enter(clean, nickname, host = false)
    }

    suspend fun leave() {
        // The session is stopped before Idle is set, so its loops are cancelled first.
        stopSession()
        _state.value = WatchTogetherState.Idle
    }

    fun clearError() {
        // Atomic; any state other than Error is left as it is.
        _state.update { if (it is WatchTogetherState.Error) WatchTogetherState.Idle else it }
    }

    suspend fun changeNickname(nickname: String) {
        // The raw nickname is saved, but the room shows the trimmed one, and a blank nickname
        // leaves the room unchanged.
        nicknameStore.save(nickname)
        val clean = nickname.trim()
        if (clean.isNotEmpty()) setRoom { it.copy(nickname = clean) }
    }

    internal suspend fun onSocketEvent(event: Event) {
        // Events are ignored until InRoom is set, so during enter the join reply is seen only by
        // request().
        val room = _state.value.inRoom ?: return
        when (event) {
            Event.Open -> setRoom { it.copy(reconnecting = false) }
            is Event.Closed -> if (!room.reconnecting) {
                // Repeated Closed events while reconnecting leave the first timestamp in place.
                disconnectedAtMs = System.currentTimeMillis()
                setRoom { it.copy(reconnecting = true) }
            }
            is Event.Message -> when (event.method) {
                METHOD_REPLAY_TIMESTAMP -> event.data?.let(::onReplayTimestamp)
                METHOD_ROOM_JOIN, METHOD_ROOM_UPDATE, METHOD_ROOM_UPDATE_MEMBER -> {
                    // An error for a guest's own room means the room is gone.
                    if (event.error != null) {
                        // Only a guest dissolves; a host ignores the error and applies nothing.
                        if (!room.isHost) dissolve("房间已解散：${event.error}")
                        return
                    }
                    // A decode failure becomes null and is dropped; only data naming the current
                    // room's code is applied.
                    val dto = event.data?.let { runCatching { watchTogetherJson.decodeFromJsonElement(RoomDto.serializer(), it) }.getOrNull() }
                    if (dto != null && dto.name == room.code) applyRoom(dto)
                }
            }
        }
    }

    private suspend fun enter(code: String, nickname: String, host: Boolean): Result<WatchTogetherState.InRoom> {
        // Clears any earlier session's loops and socket before the new one begins.
        stopSession()
        nicknameStore.save(nickname)
        val result = runCatching {
            val ts = api.timestamp().getOrThrow()
            // Seconds are scaled to ms, half the round trip is added and local time is subtracted.
            // Example: ts 1000.0 s, rtt 200 ms, local 999_900 gives 1_000_000 + 100 - 999_900 =
            // 200.
            clockOffsetMs = (ts.value.timestamp * 1000).toLong() + ts.rttMs / 2 - System.currentTimeMillis()
            // 房主用上报建房；观众先确认房间存在。
            val room = if (host) hostUpdateRest(code) else api.fetchRoom(code, MD5_EMPTY, userId).getOrThrow().value
            // Uses the base returned with the timestamp.
            socket.connect(VideoTogetherEndpoints.wsUrl(ts.base))
            // Throws a Timeout exception if no matching reply arrives within REPLY_TIMEOUT_MS.
            val reply = request(code, METHOD_ROOM_JOIN, joinData(code))
            reply.error?.let { throw VideoTogetherException(Kind.Business, it) }
            // Prefers the room in the join reply; without data it falls back to the REST room.
            val joined = reply.data?.let { watchTogetherJson.decodeFromJsonElement(RoomDto.serializer(), it) } ?: room
            // InRoom is published before applyRoom, because applyRoom's setRoom does nothing
            // outside InRoom.
            WatchTogetherState.InRoom(code, nickname.trim(), isHost = host, latencyMs = ts.rttMs.toInt())
                .also { _state.value = it }
                .also { applyRoom(joined) }
        }
        // Loops start only on success. On failure the socket is closed, cancellation is rethrown
        // rather than shown as an Error state, and other failures become Error with their message.
        result.onSuccess { startSession(code, host) }.onFailure {
            socket.close()
            if (it is CancellationException) throw it
            _state.value = WatchTogetherState.Error(it.message ?: "一起看服务暂时不可用", code, wasCreating = host)
        }
        // Returns the state as applyRoom left it, or the first InRoom if the state has since moved
        // on.
        return result.map { _state.value.inRoom ?: it }
    }

    /** Sends [method] and waits for the room reply that [RoomMessageMatcher] accepts. */
    private suspend fun request(code: String, method: String, data: JsonObject): Event.Message = coroutineScope {
        val matcher = RoomMessageMatcher(code)
        // UNDISPATCHED runs up to the start of collection at once, so the subscription exists
        // before send; a reply emitted on a hot stream before that would be missed.
        val reply = async(start = CoroutineStart.UNDISPATCHED) {
            // The filter lets only Message events through, so both casts hold; first stops
            // collecting at the first match.
            MessageFilterFlow(socket.events).first { matcher.matches(it as Event.Message) } as Event.Message
        }
        socket.send(method, data)
        // On timeout the pending collector is cancelled before the exception leaves
        // coroutineScope.
        withTimeoutOrNull(REPLY_TIMEOUT_MS) { reply.await() }
            ?: throw VideoTogetherException(Kind.Timeout, "一起看服务超时").also { reply.cancel() }
    }

    private fun startSession(code: String, host: Boolean) {
        // The three loops are children of one job, so cancelling session stops all of them.
        session = appScope.launch {
            // 房主建房后立即上报一次，之后按心跳上报。
            if (host) launch { every(VideoTogetherProtocol.TICK_MS, firstMs = 0L) { reportHost(code) } }
            launch { every(VideoTogetherProtocol.MEMBER_REPORT_MS) { reportMember(code, host) } }
            // Sends without awaiting; any reply is handled by onSocketEvent.
            launch { every(VideoTogetherProtocol.REJOIN_MS) { socket.send(METHOD_ROOM_JOIN, joinData(code)) } }
        }
    }

    /**
     * Runs until cancelled. An exception from block ends the loop and, as a child failure, cancels
     * the session's other loops.
     */
    private suspend fun every(periodMs: Long, firstMs: Long = periodMs, block: suspend () -> Unit) {
        delay(firstMs)
        while (true) {
            block()
            delay(periodMs)
        }
    }

    private fun stopSession() {
        // With no session it only closes the socket.
        session?.cancel()
        session = null
        socket.close()
    }

    private fun dissolve(message: String) {
        stopSession()
        _state.value = WatchTogetherState.Idle
        _events.tryEmit(WatchTogetherEvent.RoomDissolved(message))
    }

    /** Host: reports the bound player's state over the socket, over REST while it is down. */
    private suspend fun reportHost(code: String) {
        // Snapshot of the bound player, read on the main thread.
        val r = report()
        val data = buildJsonObject {
            put("tempUser", userId)
            put("password", MD5_EMPTY)
            put("name", code)
            put("playbackRate", r.rate)
            put("currentTime", r.currentTimeSec)
            put("paused", r.paused)
            put("url", r.url)
            // Server-adjusted time, which guests compare with their own nowServerMs in
            // expectedHostPositionMs.
            put("lastUpdateClientTime", nowServerMs() / 1000.0)
            put("duration", r.durationSec)
            put("protected", false)
            put("videoTitle", r.title)
            put("sendLocalTimestamp", System.currentTimeMillis() / 1000.0)
            put("m3u8Url", "")
        }
        // When the socket send reports false, the room is updated over REST and applied. Failures
        // there are swallowed so the loop keeps running.
        if (!socket.send(METHOD_ROOM_UPDATE, data)) runCatching { applyRoom(hostUpdateRest(code)) }
    }

    private suspend fun hostUpdateRest(code: String): RoomDto {
        // Also used to create the room in enter, where its exceptions do propagate.
        val r = report()
        return api.updateRoom(
            code, userId, MD5_EMPTY, r.currentTimeSec, r.durationSec, r.paused, r.rate,
            nowServerMs() / 1000.0, r.url, r.title,
        ).getOrThrow().value
    }

    /** Member info and clock sync; reconnects a dropped socket and gives up after [VideoTogetherProtocol.REJOIN_MS]. */
    private suspend fun reportMember(code: String, host: Boolean) {
        val now = System.currentTimeMillis()
        // Gives up once the socket has been reconnecting for more than REJOIN_MS since the first
        // Closed: it sets Error and asks the UI for a dialog.
        if (_state.value.inRoom?.reconnecting == true && now - disconnectedAtMs > VideoTogetherProtocol.REJOIN_MS) {
            val message = "一起看连接已断开"
            stopSession()
            _state.value = WatchTogetherState.Error(message, code)
            _events.tryEmit(WatchTogetherEvent.OpenDialog(message))
            return
        }
        // Reconnects to the preferred base and rejoins without waiting for a reply.
        if (!socket.isOpen) {
            socket.connect(VideoTogetherEndpoints.wsUrl(api.preferredBase))
            socket.send(METHOD_ROOM_JOIN, joinData(code))
        }
        // Only a guest checks staleness, against HOST_STALE_MS; a host never dissolves here.
        if (!host && isHostUpdateStale(lastHostUpdateSec, nowServerMs(), HOST_STALE_MS)) {
            dissolve("房主已离开，房间已解散")
            return
        }
        // currentUrl is the bound video's key, or empty when none is bound.
        socket.send(METHOD_ROOM_UPDATE_MEMBER, buildJsonObject {
            put("password", MD5_EMPTY)
            put("roomName", code)
            put("sendLocalTimestamp", now / 1000.0)
            put("userId", userId)
            put("isLoadding", false)
            put("currentUrl", video?.key.orEmpty())
        })
        // onReplayTimestamp takes the reply's sendLocalTimestamp as t0.
        socket.send(METHOD_REPLAY_TIMESTAMP, buildJsonObject { put("sendLocalTimestamp", now / 1000.0) })
    }

    /** NTP-style offset and round trip from a `replay_timestamp` reply (seconds). */
    private fun onReplayTimestamp(data: JsonObject) {
        // Converts a seconds value to ms; a missing or non-numeric key aborts the whole update.
        fun ms(key: String) = data[key]?.jsonPrimitive?.doubleOrNull?.times(1000)?.toLong()
        val t0 = ms("sendLocalTimestamp") ?: return
        val t1 = ms("receiveServerTimestamp") ?: return
        val t2 = ms("sendServerTimestamp") ?: return
        val t3 = System.currentTimeMillis()
        // Example: t0 = 1000, t1 = 1600, t2 = 1610, t3 = 1210 gives offset (600 + 400) / 2 = 500
        // and rtt (210 - 10) = 200.
        clockOffsetMs = ((t1 - t0) + (t2 - t3)) / 2
        // Clamped so that clock jitter cannot show a negative latency.
        val rtt = ((t3 - t0) - (t2 - t1)).coerceAtLeast(0L)
        setRoom { it.copy(latencyMs = rtt.toInt()) }
    }

    private suspend fun applyRoom(dto: RoomDto) {
        // Recorded before any other check, so stale detection sees every applied room.
        lastHostUpdateSec = dto.lastUpdateServerTime
        // Computed once, so the state and the seek use the same position.
        val hostPos = expectedHostPositionMs(dto)
        setRoom {
            it.copy(
                members = dto.memberCount.coerceAtLeast(1),
                othersBuffering = dto.waitForLoading,
                videoTitle = dto.videoTitle,
                videoKey = dto.url,
                hostVideo = WatchTogetherVideoKey.parse(dto.url),
                hostPositionMs = hostPos,
                hostPlaying = !dto.paused,
            )
        }
        // Re-read after the update; it returns if the room was left meanwhile.
        val room = _state.value.inRoom ?: return
        // Without a bound target, only the state is updated.
        val t = target ?: return
        // 观众只在播放房主同一视频时被驱动；换集由界面跟看。
        if (room.followVideo?.sameAs(video) != true) return
        // The target is a player, which is used on the main thread only.
        withContext(Dispatchers.Main.immediate) {
            // Each control is touched only when it differs from the room, to avoid redundant
            // player calls.
            if (t.rate != dto.playbackRate.toFloat()) t.rate = dto.playbackRate.toFloat()
            if (dto.paused && t.isPlaying()) t.pause() else if (!dto.paused && !t.isPlaying()) t.play()
            val now = System.currentTimeMillis()
            // Seeks only when the settle window since the last seek has passed and the drift
            // exceeds SYNC_THRESHOLD_MS.
            if (now - lastSeekAtMs >= VideoTogetherProtocol.SEEK_SETTLE_MS &&
                abs(t.currentPositionMs() - hostPos) > VideoTogetherProtocol.SYNC_THRESHOLD_MS
            ) {
                t.seekTo(hostPos)
                lastSeekAtMs = now
            }
        }
    }

    /** Host position now: the reported one plus the time since the report while playing. */
    private fun expectedHostPositionMs(dto: RoomDto): Long {
        // Example: currentTime 10.0 s, lastUpdateClientTime 100.0 s, now 102_000 ms, rate 1.5
        // gives 10_000 + 2_000 × 1.5 = 13_000. When paused the result is 10_000, and time running
        // backwards adds nothing.
        val base = dto.currentTime * 1000
        val elapsed = if (dto.paused || dto.lastUpdateClientTime <= 0.0) 0.0
        else (nowServerMs() - dto.lastUpdateClientTime * 1000).coerceAtLeast(0.0) * dto.playbackRate
        return (base + elapsed).toLong().coerceAtLeast(0L)
    }

    /**
     * Used for the first join, the rejoin loop and reconnects.
     */
    private fun joinData(code: String) = buildJsonObject {
        put("name", code)
        put("password", MD5_EMPTY)
    }

    /**
     * Without a target it reports position 0, duration 0, paused and rate 1.
     */
    private suspend fun report(): Report = withContext(Dispatchers.Main.immediate) {
        val t = target
        Report(
            currentTimeSec = (t?.currentPositionMs() ?: 0L) / 1000.0,
            durationSec = (t?.durationMs() ?: 0L).coerceAtLeast(0L) / 1000.0,
            paused = t?.isPlaying() != true,
            rate = t?.rate ?: 1f,
            url = video?.key.orEmpty(),
            title = title,
        )
    }

    /**
     * Local time shifted by the last measured offset, set by enter or onReplayTimestamp.
     */
    private fun nowServerMs(): Long = System.currentTimeMillis() + clockOffsetMs

    private fun setRoom(change: (WatchTogetherState.InRoom) -> WatchTogetherState.InRoom) {
        // Atomic and may retry change; outside InRoom the state is left unchanged.
        _state.update { s -> s.inRoom?.let(change) ?: s }
    }

    /**
     * Immutable snapshot passed from report to the socket and REST uploads.
     */
    private class Report(
        val currentTimeSec: Double,
        val durationSec: Double,
        val paused: Boolean,
        val rate: Float,
        val url: String,
        val title: String,
    )

    private companion object {
        /** Wait for the socket's reply to a join. / 等待进房回复的时长。 */
        const val REPLY_TIMEOUT_MS = 10_000L

        /** A guest takes the room as dissolved when the host has not reported for this long. */
        const val HOST_STALE_MS = 15_000L
    }
}
