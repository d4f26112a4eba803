package com.garvefen.kankan.core.data.account

import android.content.Context
import com.garvefen.kankan.core.data.local.HistoryRepositoryImpl
import com.garvefen.kankan.core.domain.AccountException
import com.garvefen.kankan.core.domain.AccountRepository
import com.garvefen.kankan.core.domain.AccountSession
import com.garvefen.kankan.core.domain.AccountState
import com.garvefen.kankan.core.domain.AccountUser
import com.garvefen.kankan.core.domain.FavoriteRepository
import com.garvefen.kankan.core.domain.HistoryRepository
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.WatchRecord
import com.garvefen.kankan.core.network.AuthTokenProvider
import com.garvefen.kankan.core.source.hive.DramaDto
import com.garvefen.kankan.core.source.hive.HiveAccountApi
import com.garvefen.kankan.core.source.hive.HiveException
import com.garvefen.kankan.core.source.hive.LoginUserDto
import com.garvefen.kankan.core.source.hive.toVideo
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * 以当前时间毫秒作为时间源。
 */
private object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock time, so it can jump backwards when the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}

/**
 * 把两个时间戳合并为一对。
 */
private suspend fun observeLocalChangesPair(a: Long, b: Long): Pair<Long, Long> = a to b

/**
 * 影巢账号仓库：会话与资料存于 [AccountStore]，令牌交给 [tokens]，
 * 观看记录与收藏经 [HiveAccountApi] 与云端同步。
 *
 * 登录后本地历史或收藏的修订号变化时自动上传。
 */
class HiveAccountRepository(
    context: Context,
    private val api: HiveAccountApi,
    private val json: Json,
    private val history: HistoryRepository,
    private val favorites: FavoriteRepository,
    scope: CoroutineScope,
    private val tokens: AuthTokenProvider,
    private val clock: () -> Long = CurrentTimeMillis,
) : AccountRepository {

    private val store = AccountStore(context, json)
    private val _state = MutableStateFlow(AccountState())
    override val state: StateFlow<AccountState> = _state.asStateFlow()

    init {
        // The first pair is the state at start; only later moves are local changes.
        scope.launch {
            var kept: Set<String>? = null
            combine(history.revision(), favorites.revision(), ::observeLocalChangesPair)
                .onEach { kept = noteHistoryRemovals(kept) }
                .drop(1)
                .collect { if (_state.value.loggedIn) runCatching { upload() } }
        }
    }

    /**
     * Ids that left the local history since [before] while signed in become pending cloud deletes.
     * Changes that come close together arrive as one, so an add may hide a remove in the count; only
     * a full list may have dropped its oldest record to the cap. Returns the ids held now.
     */
    private suspend fun noteHistoryRemovals(before: Set<String>?): Set<String> {
        val ids = history.observeAll().first().map { it.video.id }.toSet()
        val gone = before.orEmpty() - ids
        if (gone.isNotEmpty() && ids.size < HistoryRepositoryImpl.MAX_RECORDS && _state.value.loggedIn) {
            store.savePendingHistoryDeletes(store.readPendingHistoryDeletes() + gone)
        }
        return ids
    }

    /** Sends the pending history deletes and drops them once sent; returns those still pending. */
    private suspend fun sendPendingHistoryDeletes(username: String): Set<String> {
        val pending = store.readPendingHistoryDeletes()
        if (pending.isEmpty()) return pending
        guard { api.deleteHistory(username, pending.joinToString(",")) }
        return (store.readPendingHistoryDeletes() - pending).also { store.savePendingHistoryDeletes(it) }
    }

    override suspend fun restore() {
        val stored = store.read() ?: return
        tokens.update(stored.token)
        _state.value = AccountState(
            session = AccountSession(stored.token, stored.user.userId, stored.username),
            user = stored.user,
            lastSyncAtMs = stored.lastSyncAtMs,
        )
    }

    override suspend fun login(username: String, password: String): AccountUser =
        signIn(username) { api.login(username.trim(), password) }

    override suspend fun register(username: String, password: String): AccountUser =
        signIn(username) { api.register(username.trim(), password) }

    private suspend fun signIn(username: String, call: suspend () -> HiveAccountApi.LoginResult): AccountUser {
        val result = guard(credential = true) { call() }
        val user = userOf(result.data?.get("user") as? JsonObject ?: result.data)
            .let { if (it.username.isBlank()) it.copy(username = username.trim()) else it }
        tokens.update(result.token)
        store.save(result.token, user)
        _state.value = AccountState(session = AccountSession(result.token, user.userId, user.username), user = user)
        return user
    }

    override suspend fun logout() {
        store.clear()
        tokens.clear()
        _state.value = AccountState()
    }

    override suspend fun fetch(): AccountUser {
        val session = requireSession()
        val user = userOf(guard { api.userInfo() })
            .let { if (it.username.isBlank()) it.copy(username = session.username) else it }
        store.updateUser(user)
        _state.update { it.copy(user = user) }
        return user
    }

    override suspend fun changePassword(newPassword: String) {
        requireSession()
        guard { api.editPassword(newPassword) }
    }

    override suspend fun upload(history: List<WatchRecord>?, favorites: List<Video>?): Long {
        val username = requireSession().username
        sendPendingHistoryDeletes(username)
        var count = 0L
        val formatter = SimpleDateFormat(HiveHistoryCodec.UPDATE_TIME_PATTERN, Locale.US)
        val records = history ?: this.history.observeAll().first()
        for (record in records.sortedWith(UploadHistoryComparator())) {
            val f = HiveHistoryCodec.toSyncFields(record, formatter)
            guard {
                api.syncHistory(
                    username, f.currTimeSec, f.updateTime, f.videoId, f.videoDramaId, f.videoUrl,
                    f.videoName, f.videoType, f.videoSession, f.videoPart, f.videoCover,
                )
            }
            count++
        }
        val videos = favorites ?: this.favorites.observeAll().first().map { it.video }
        val baseline = store.readFavoriteBaseline()
        for (video in videos.filter { it.id !in baseline }) {
            guard { api.addFavorite(video.id) }
            count++
        }
        // Only a whole upload knows which favourites were removed here since the last one.
        if (favorites == null) {
            val removed = baseline - videos.map { it.id }.toSet()
            if (removed.isNotEmpty()) {
                val ids = cloudFavorites().filter { it.id.toString() in removed }.map { it.favoriteId }
                guard { api.deleteFavorite(ids.joinToString(",")) }
            }
            store.saveFavoriteBaseline(videos.map { it.id }.toSet())
        } else {
            store.saveFavoriteBaseline(baseline + videos.map { it.id })
        }
        return count
    }

    override suspend fun syncNow(): Long {
        val session = _state.value.session ?: return 0L
        _state.update { it.copy(syncing = true, lastError = null) }
        return try {
            val now = clock()
            // A delete that could not be sent stays pending, and its cloud record is not merged back.
            val pending = try {
                sendPendingHistoryDeletes(session.username)
            } catch (e: AccountException) {
                store.readPendingHistoryDeletes()
            }
            val records = guard { api.history(session.username) }.orEmpty()
                .mapNotNull { (it as? JsonObject)?.let { row -> HiveHistoryCodec.parseCloudRecord(row, now) } }
                .filter { it.video.id !in pending }
            history.merge(records)
            val local = favorites.observeIds().first()
            val cloud = cloudFavorites().map { it.toVideo() }.filter { it.id !in local }
            favorites.addAll(cloud)
            store.saveFavoriteBaseline(local + cloud.map { it.id })
            store.saveLastSync(now)
            _state.update { it.copy(syncing = false, lastSyncAtMs = now) }
            (records.size + cloud.size).toLong()
        } catch (e: AccountException) {
            _state.update { it.copy(syncing = false, lastError = e.message) }
            0L
        }
    }

    private suspend fun cloudFavorites(): List<DramaDto> =
        guard { api.favorites() }.orEmpty().mapNotNull { row ->
            runCatching { json.decodeFromJsonElement(DramaDto.serializer(), row) }.getOrNull()
        }

    private fun userOf(data: JsonObject?): AccountUser {
        val dto = data?.let { runCatching { json.decodeFromJsonElement(LoginUserDto.serializer(), it) }.getOrNull() }
            ?: return AccountUser()
        return AccountUser(
            userId = dto.id,
            username = dto.username,
            nickname = dto.nickname,
            avatarId = dto.avatar.ifBlank { dto.headImg }.ifBlank { null },
        )
    }

    private fun requireSession(): AccountSession =
        _state.value.session ?: throw AccountException(AccountException.Kind.NotLoggedIn, "请先登录")

    /**
     * Turns the API's failures into [AccountException]; while signing in, a refusal is a
     * credential error rather than an expired session.
     */
    private suspend fun <T> guard(credential: Boolean = false, call: suspend () -> T): T =
        try {
            call()
        } catch (e: CancellationException) {
            throw e
        } catch (e: AccountException) {
            throw e
        } catch (e: HiveException) {
            val kind = when {
                e.cause is SocketTimeoutException -> AccountException.Kind.Timeout
                e.stage == HiveException.Stage.NETWORK -> AccountException.Kind.Network
                e.stage == HiveException.Stage.PARSE -> AccountException.Kind.Parse
                credential -> AccountException.Kind.Credential
                e.stage == HiveException.Stage.UNAUTHORIZED -> AccountException.Kind.Expired
                else -> AccountException.Kind.Remote
            }
            throw AccountException(kind, e.message ?: "账号服务出错", e)
        } catch (e: SocketTimeoutException) {
            throw AccountException(AccountException.Kind.Timeout, "请求超时", e)
        } catch (e: java.io.IOException) {
            throw AccountException(AccountException.Kind.Network, "网络连接失败", e)
        }
}
