package com.garvefen.kankan.feature.player

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.garvefen.kankan.core.danmaku.DanmakuItem
import com.garvefen.kankan.core.danmaku.DanmakuLoadResult
import com.garvefen.kankan.core.danmaku.DanmakuMode
import com.garvefen.kankan.core.danmaku.DanmakuSettings
import com.garvefen.kankan.core.domain.AccountState
import com.garvefen.kankan.core.domain.AppSettings
import com.garvefen.kankan.core.domain.Episode
import com.garvefen.kankan.core.domain.PlaySource
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.VideoDetail
import com.garvefen.kankan.core.domain.VodRepository
import com.garvefen.kankan.core.domain.WatchRecord
import com.garvefen.kankan.core.download.DownloadStatus
import com.garvefen.kankan.core.download.DownloadTask
import com.garvefen.kankan.core.download.LocalPlaybackSpec
import com.garvefen.kankan.core.player.IntroOutroPrefs
import com.garvefen.kankan.core.player.MediaSpec
import com.garvefen.kankan.core.player.PlaybackEngine
import com.garvefen.kankan.core.player.PlayerError
import com.garvefen.kankan.core.player.PlayerNetwork
import com.garvefen.kankan.core.player.PlayerNotice
import com.garvefen.kankan.core.player.PlayerPrefs
import com.garvefen.kankan.core.player.PlayerSessionRegistry
import com.garvefen.kankan.core.player.PlayerUiState
import com.garvefen.kankan.core.player.SkipArbiter
import com.garvefen.kankan.core.player.localFileUri
import com.garvefen.kankan.core.watchtogether.SyncTarget
import com.garvefen.kankan.core.watchtogether.WatchTogetherState
import com.garvefen.kankan.core.watchtogether.WatchTogetherVideo
import com.garvefen.kankan.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 播放页 ViewModel：详情与选源选集、取流播放、续播与历史、倍速、片头片尾、弹幕、收藏、一起看同步。
 *
 * 播放器本身（[PlaybackEngine]）由界面创建并经 [attachEngine] 交给本类，离开时经 [releaseEngine] 释放。
 * [sourceKey] 为空且 [episodeIndex] 为 0 表示自动选择；[localTaskId] 非空时播放离线任务。
 */
class PlayerViewModel(
    internal val container: AppContainer,
    internal val vodId: String,
    private val sourceKey: String = "",
    private val episodeIndex: Int = 0,
    private val localTaskId: String = "",
    private val initialStartMs: Long = -1L,
) : ViewModel(), SyncTarget {

    internal val vod: VodRepository = container.vod
    internal val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    /** 最近一次收到的设置。 */
    internal var settingsSnapshot: AppSettings? = null
    internal val isOfflineMode: Boolean = localTaskId.isNotBlank()
    internal var engine: PlaybackEngine? = null
        private set

    private val introOutroPrefs = IntroOutroPrefs(container.appContext)
    private val playerPrefs = PlayerPrefs(container.appContext)
    private val skipArbiter = SkipArbiter()
    /** 历史写入不随页面关闭而取消。 */
    private val saveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var historyJob: Job? = null
    private var detailJob: Job? = null
    private var streamJob: Job? = null
    private var danmakuJob: Job? = null
    private var tickJob: Job? = null
    private var currentSpec: MediaSpec? = null
    private var noticeSeq = 0L
    private var introSkipped = false
    private var outroSkipped = false
    private var lastHistorySaveMs = 0L
    /** 离线模式下各集对应的本地播放规格，键为集序号。 */
    private var offlineSpecs: Map<Int, LocalPlaybackSpec> = emptyMap()
    /** 本集已失败的片源，自动换源时跳过；换集时清空。 */
    private val failedSources = mutableSetOf<String>()

    init {
        val danmaku = container.danmakuPrefs.settings().copy(offsetMs = container.danmakuPrefs.offsetFor(vodId))
        val io = introOutroPrefs.get(vodId)
        _state.update {
            it.copy(
                danmakuSettings = danmaku,
                introSeconds = io.introSeconds,
                outroSeconds = io.outroSeconds,
                introEnabled = io.introEnabled,
                outroEnabled = io.outroEnabled,
                isOffline = isOfflineMode,
                offlineTaskId = localTaskId,
            )
        }
        viewModelScope.launch { container.settings.settings.collect { observeSettings(it) } }
        viewModelScope.launch {
            container.favorites.observeIds().collect { ids ->
                _state.update { it.copy(isFavorite = vodId in ids) }
            }
        }
        viewModelScope.launch { container.watchTogether.state.collect { observeWatchTogether(it) } }
        if (isOfflineMode) loadOfflinePlayable() else loadDetail()
    }

    internal fun newNotice(text: String): PlayerNotice = PlayerNotice(++noticeSeq, text)

    private fun notice(text: String) = _state.update { it.copy(notice = newNotice(text)) }

    fun consumeNotice(id: Long) = _state.update { if (it.notice?.id == id) it.copy(notice = null) else it }

    // ── 设置 ──

    /**
     * 收集设置流：记下设置快照，把后台/预加载/电池/时钟等字段同步进 State，
     * 并在刚开启「仅 Wi-Fi 播放」且当前不是 Wi-Fi 时暂停播放。
     */
    private fun observeSettings(s: AppSettings) {
        // The previous snapshot is read before it is overwritten. The pause below then fires only
        // when the setting turns on or on the first emission, not on every re-emission.
        val old = settingsSnapshot
        settingsSnapshot = s
        _state.update {
            it.copy(
                autoPlayNext = s.autoPlayNext,
                backgroundAudio = s.backgroundPlay,
                autoSwitchSource = s.autoSwitchSource,
                rememberSpeedPerVideo = s.rememberSpeedPerVideo,
                diskCacheMb = s.diskCacheLimitMb,
                preloadSeconds = s.preloadSeconds,
                wifiOnlyPlay = s.wifiOnlyPlay,
                showBattery = s.showBattery,
                showClock = s.showClock,
            )
        }
        // 开启「仅 Wi-Fi 播放」且当前不是 Wi-Fi → 停播 + 提示。
        if (s.wifiOnlyPlay && (old == null || !old.wifiOnlyPlay) && !isOfflineMode) {
            if (!PlayerNetwork.isOnWifi(container.appContext)) {
                // With no engine, only the state is marked paused.
                engine?.player?.pause()
                val notice = newNotice("已开启「仅 Wi-Fi 播放」，当前不是 Wi-Fi，已暂停")
                _state.update { it.copy(isPlaying = false, notice = notice) }
            }
        }
    }

    /** 一起看房间状态收敛到播放器 UI。 */
    private fun observeWatchTogether(s: WatchTogetherState) {
        val inRoom = s is WatchTogetherState.InRoom
        // Only the in-room flag is mirrored. If it is unchanged, the existing state is returned as
        // is.
        _state.update {
            if (it.watchTogetherInRoom != inRoom) it.copy(watchTogetherInRoom = inRoom) else it
        }
    }

    fun setAutoPlayNext(enabled: Boolean) {
        viewModelScope.launch { runCatching { container.settings.setAutoPlayNext(enabled) } }
    }

    fun setBackgroundAudio(enabled: Boolean) {
        viewModelScope.launch { runCatching { container.settings.update { it.copy(backgroundPlay = enabled) } } }
    }

    fun setAutoSwitchSource(enabled: Boolean) {
        viewModelScope.launch { runCatching { container.settings.update { it.copy(autoSwitchSource = enabled) } } }
    }

    fun setRememberSpeedPerVideo(enabled: Boolean) {
        viewModelScope.launch {
            runCatching { container.settings.update { it.copy(rememberSpeedPerVideo = enabled) } }
            if (!enabled) return@launch
            // Enabling stores this video's current speed at once; failures are ignored.
            runCatching { container.settings.setSpeedForVideo(vodId, _state.value.speed) }
        }
    }

    // ── 详情 ──

    private fun loadDetail() {
        detailJob?.cancel()
        _state.update { it.copy(isLoadingDetail = true, detailError = null) }
        detailJob = viewModelScope.launch {
            val updates = vod.detailUpdates(vodId)
            if (updates != null) {
                var detailApplied = false
                runCatching {
                    updates.collect { detail ->
                        val hasEpisodes = detail.playSources.any { it.episodes.isNotEmpty() }
                        // Snapshots arriving before one with episodes are dropped; afterwards every
                        // snapshot, even episode-less, goes to applyProgressiveSnapshot.
                        if (!detailApplied && hasEpisodes) {
                            detailApplied = true
                            applyFirstDetail(detail)
                        } else if (detailApplied) {
                            applyProgressiveSnapshot(detail)
                        }
                    }
                }.onFailure { if (!detailApplied) detailFailed(it) }
                return@launch
            }
            val detail = try {
                vod.detail(vodId)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                detailFailed(e)
                return@launch
            }
            applyFirstDetail(detail)
        }
    }

    private fun detailFailed(e: Throwable) {
        _state.update { it.copy(isLoadingDetail = false, detailError = e.message ?: "详情加载失败") }
    }

    /** 首个带集的详情：选源选集（按历史续播），开始播放并加载推荐。 */
    internal suspend fun applyFirstDetail(detail: VideoDetail) {
        val record = runCatching { container.history.find(vodId) }.getOrNull()
        val selection = resolveStartSelection(detail, record, sourceKey, episodeIndex, preferHint = sourceKey.isNotBlank())
        _state.update { it.copy(isLoadingDetail = false, detailError = null, detail = detail) }
        viewModelScope.launch { loadRecommendations(detail) }
        if (selection == null) {
            _state.update { it.copy(detailError = "暂无可播放的片源") }
            return
        }
        val resumeMs = record?.takeIf {
            it.episodeIndex == selection.episodeIndex &&
                (it.sourceKey.isBlank() || it.sourceKey == selection.sourceKey || it.sourceName == selection.sourceName)
        }?.positionMs ?: 0L
        playEpisode(selection.source, selection.episode, if (initialStartMs >= 0) initialStartMs else resumeMs)
    }

    /** 后续详情快照：与当前详情合并，保住正在播放的集。 */
    internal fun applyProgressiveSnapshot(detail: VideoDetail) {
        _state.update { it.copy(detail = mergeProgressiveDetail(it.detail, detail, it.sourceKey, it.episodeIndex)) }
    }

    /**
     * 加载相关推荐：取详情里的 related；空时，
     * 退到“同分类/同类型”的分类列表（categoryVideos，回退 ranking），再空则退到首页。
     * 不会因 related 为空就让推荐区消失。
     */
    private suspend fun loadRecommendations(detail: VideoDetail) {
        // Each fallback below is wrapped in runCatching, so a failing source counts as empty and the
        // next one is tried.
        val base = detail.related.takeIf { it.isNotEmpty() } ?: run {
            val typeName = detail.video.typeName.ifBlank { detail.video.category }
            val cats = runCatching { vod.categories() }.getOrDefault(emptyList())
            // The blank checks matter because take(2) of a blank string is empty, and every string
            // contains "". "动作片" matches "动作" on the first two characters.
            val matched = cats.firstOrNull { c ->
                typeName.isNotBlank() && c.title.isNotBlank() &&
                    (typeName.contains(c.title.take(2)) || c.title.contains(typeName.take(2)))
            }
            var list = if (matched != null) {
                runCatching { vod.categoryVideos(matched, 1).items }.getOrDefault(emptyList())
            } else emptyList()
            if (list.isEmpty()) {
                // Reached even when no category matched, so ranking may receive null.
                list = runCatching { vod.ranking(matched).map { it.video } }.getOrDefault(emptyList())
            }
            if (list.isEmpty()) {
                list = runCatching { vod.home(null).sections.flatMap { it.items } }.getOrDefault(emptyList())
            }
            list
        }
        val seen = mutableSetOf<String>()
        // Removes the current video and repeated ids before take(9), so up to nine distinct items
        // remain.
        val deduped = base
            .filter { it.id != detail.video.id && seen.add(it.id) }
            .take(9)
        _state.update { it.copy(recommendations = deduped) }
    }

    fun refresh() = loadDetail()

    // ── 离线 ──

    /** 离线任务：同剧已下好的各集组成一个本地片源。 */
    private fun loadOfflinePlayable() {
        viewModelScope.launch {
            val task = container.downloads.task(localTaskId)
            val spec = container.downloads.localPlaybackForTask(localTaskId)
            if (task == null || spec == null) {
                _state.update { it.copy(isLoadingDetail = false, detailError = "离线文件不可用") }
                return@launch
            }
            val items = playableFor(task, spec)
            offlineSpecs = items.associate { (t, s) -> t.episodeIndex to s }
            val source = PlaySource(
                key = task.sourceKey,
                name = task.sourceName.ifBlank { "本地" },
                episodes = items.map { (t, _) -> Episode(t.episodeIndex, t.episodeName) },
            )
            val detail = VideoDetail(video = Video(task.vodId, task.videoTitle, task.poster), playSources = listOf(source))
            _state.update { it.copy(isLoadingDetail = false, detail = detail) }
            val record = runCatching { container.history.find(vodId) }.getOrNull()
            val episode = source.episodes.first { it.index == task.episodeIndex }
            val resumeMs = record?.takeIf { it.episodeIndex == task.episodeIndex }?.positionMs ?: 0L
            playEpisode(source, episode, if (initialStartMs >= 0) initialStartMs else resumeMs)
        }
    }

    internal fun playableFor(
        task: DownloadTask,
        spec: LocalPlaybackSpec,
    ): List<Pair<DownloadTask, LocalPlaybackSpec>> =
        container.downloads.tasks.value.asSequence()
            .filter { it.vodId == task.vodId && it.status != DownloadStatus.CANCELED }
            .filter { task.sourceKey.isBlank() || it.sourceKey.isBlank() || it.sourceKey == task.sourceKey }
            .mapNotNull { candidate -> container.downloads.localPlaybackForTask(candidate.id)?.let { candidate to it } }
            .distinctBy { (candidate, _) -> candidate.episodeIndex }
            .sortedWith(EpisodeIndexComparator())
            .toList()
            .ifEmpty { listOf(task to spec) }

    // ── 选源选集与取流 ──

    private fun playEpisode(source: PlaySource, episode: Episode, startMs: Long = 0L) {
        saveHistoryNow()
        streamJob?.cancel()
        skipArbiter.reset()
        introSkipped = false
        outroSkipped = false
        _state.update {
            it.copy(
                sourceKey = source.key,
                sourceName = source.name,
                episodeIndex = episode.index,
                episodeName = episode.name,
                isStreamLoading = true,
                isSwitching = true,
                error = null,
                ended = false,
                positionMs = startMs.coerceAtLeast(0L),
                durationMs = 0L,
                danmakuItems = emptyList(),
            )
        }
        streamJob = viewModelScope.launch {
            // The remembered or default speed applies to the first episode; later ones keep the current one.
            val speed = if (currentSpec == null) startSpeed() else _state.value.speed
            val spec = if (isOfflineMode) {
                offlineSpecs[episode.index]?.let { local ->
                    MediaSpec(
                        url = localFileUri(local.url), format = local.format, title = _state.value.displayTitle,
                        mediaId = local.taskId, growingFile = local.isGrowing, localTaskId = local.taskId,
                    )
                }
            } else {
                val info = runCatching { vod.playback(vodId, source.key, episode.index) }.getOrNull()
                info?.takeIf { it.url.isNotBlank() }?.let {
                    _state.update { s -> s.copy(currentHeaders = it.headers, streamFormat = it.format) }
                    MediaSpec(
                        url = it.url, headers = it.headers, format = it.format, title = _state.value.displayTitle,
                        mediaId = "$vodId/${source.key}/${episode.index}",
                    )
                }
            }
            if (spec == null) {
                _state.update { it.copy(isStreamLoading = false, isSwitching = false, error = PlayerError("没有解析到播放地址，请切换播放源")) }
                if (_state.value.autoSwitchSource) autoSwitchSource()
                return@launch
            }
            val startSpec = spec.copy(startPositionMs = _state.value.positionMs)
            currentSpec = startSpec
            _state.update { it.copy(currentUrl = spec.url, isStreamLoading = false, speed = speed) }
            engine?.let { load(it, startSpec) }
            attachWatchTogether()
            loadDanmaku()
        }
    }

    private suspend fun startSpeed(): Float {
        val s = settingsSnapshot
        val remembered = if (s?.rememberSpeedPerVideo == true) runCatching { container.settings.speedForVideo(vodId) }.getOrNull() else null
        return remembered ?: s?.playSpeed ?: 1.0f
    }

    private fun load(engine: PlaybackEngine, spec: MediaSpec) {
        engine.load(spec)
        engine.setSpeed(_state.value.speed)
    }

    fun selectSource(key: String) {
        val st = _state.value
        val source = st.sources.firstOrNull { it.key == key } ?: return
        if (key == st.sourceKey) return
        val episode = source.episodes.firstOrNull { it.index == st.episodeIndex } ?: source.episodes.firstOrNull() ?: return
        // The same episode on another source keeps its position.
        playEpisode(source, episode, if (episode.index == st.episodeIndex) currentPositionMs() else 0L)
    }

    fun selectEpisode(index: Int) {
        val source = _state.value.currentSource ?: return
        val episode = source.episodes.firstOrNull { it.index == index } ?: return
        failedSources.clear()
        playEpisode(source, episode)
    }

    fun nextEpisode() {
        val st = _state.value
        if (!st.hasNextEpisode) return
        val pos = st.episodes.indexOfFirst { it.index == st.episodeIndex }
        selectEpisode(st.episodes[pos + 1].index)
    }

    fun prevEpisode() {
        val st = _state.value
        if (!st.hasPrevEpisode) return
        val pos = st.episodes.indexOfFirst { it.index == st.episodeIndex }
        selectEpisode(st.episodes[pos - 1].index)
    }

    /** 换到下一个含当前集的片源（循环）；没有别的源时提示。 */
    fun switchSource() {
        val st = _state.value
        val others = st.sources.filter { s -> s.key != st.sourceKey && s.episodes.isNotEmpty() }
        val pos = st.sources.indexOfFirst { it.key == st.sourceKey }
        val next = (st.sources.drop(pos + 1) + st.sources.take(pos.coerceAtLeast(0))).firstOrNull { it in others }
        if (next == null) {
            notice("没有其它可用的播放源")
            return
        }
        notice("已切换到 ${next.name}")
        selectSource(next.key)
    }

    fun retry() {
        val spec = currentSpec
        val e = engine
        _state.update { it.copy(error = null) }
        if (spec != null && e != null) e.retry() else {
            val st = _state.value
            val source = st.currentSource ?: return loadDetail()
            playEpisode(source, st.currentEpisode ?: return, st.positionMs)
        }
    }

    fun refreshEntitlement() = retry()

    // ── 播放器 ──

    /** 交给本类一个播放器；已有媒体时立即加载，并登记给后台播放服务。 */
    fun attachEngine(engine: PlaybackEngine) {
        this.engine = engine
        PlayerSessionRegistry.setPlayer(engine.player)
        engine.setListener(object : PlaybackEngine.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) = onPlaybackState(playbackState)
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _state.update { it.copy(isPlaying = isPlaying) }
                if (!isPlaying) saveHistoryNow()
            }
            override fun onPlayerError(error: PlaybackException) = onEngineError(error)
        })
        currentSpec?.let { load(engine, it.copy(startPositionMs = _state.value.positionMs)) }
        tickJob?.cancel()
        tickJob = viewModelScope.launch {
            while (true) {
                tick()
                delay(TICK_MS)
            }
        }
    }

    fun detachEngine() {
        tickJob?.cancel()
        saveHistoryNow()
        engine?.setListener(null)
        engine = null
        container.watchTogether.detach(this)
    }

    /**
     * Runs in order: detach from the view model, clear the session registry, stop the service, and
     * release the engine last.
     */
    fun releaseEngine(context: Context, engine: PlaybackEngine) {
        detachEngine()
        PlayerSessionRegistry.setPlayer(null)
        stopPlaybackService(context)
        engine.release()
    }

    private fun onPlaybackState(playbackState: Int) {
        val st = _state.value
        val key = SkipArbiter.episodeKey(st.sourceKey, st.episodeIndex)
        when (playbackState) {
            Player.STATE_READY -> {
                if (skipArbiter.loadedEpisodeKey != key) skipArbiter.onLoaded(key)
                _state.update { it.copy(isBuffering = false, isSwitching = false) }
            }
            Player.STATE_BUFFERING -> _state.update { it.copy(isBuffering = true) }
            Player.STATE_ENDED -> {
                _state.update { it.copy(ended = true, isPlaying = false) }
                autoAdvance()
            }
        }
    }

    private fun autoAdvance() {
        val st = _state.value
        val key = SkipArbiter.episodeKey(st.sourceKey, st.episodeIndex)
        if (!st.autoPlayNext || !st.hasNextEpisode || !skipArbiter.canAutoAdvance(key, st.isSwitching)) return
        skipArbiter.markAdvanced()
        nextEpisode()
    }

    private fun onEngineError(error: PlaybackException) {
        _state.update {
            it.copy(isBuffering = false, error = PlayerError(PlaybackEngine.friendlyMessage(error), technical = error.errorCodeName))
        }
        if (_state.value.autoSwitchSource && !isOfflineMode) autoSwitchSource()
    }

    /** 片源失败时换到本集还没试过的下一个源；都试过就停在错误上。 */
    private fun autoSwitchSource() {
        val st = _state.value
        failedSources += st.sourceKey
        val next = st.sources.firstOrNull { it.key !in failedSources && it.episodes.any { e -> e.index == st.episodeIndex } } ?: return
        notice("当前源播放失败，已切换到 ${next.name}")
        selectSource(next.key)
    }

    /** 刷新进度，处理片头跳过与片尾自动下一集，定时写历史。 */
    private fun tick() {
        val player = engine?.player ?: return
        // Until the episode's media is loaded the player still reports the old (or no) media, whose
        // position must not replace the start position.
        if (currentSpec == null || _state.value.isStreamLoading) return
        val pos = player.currentPosition
        val dur = player.duration.takeIf { it > 0 } ?: 0L
        _state.update { it.copy(positionMs = pos, durationMs = dur, bufferedMs = player.bufferedPosition) }
        val st = _state.value
        IntroOutroPrefs.introSkipTarget(pos, dur, st.introSeconds, introSkipped, st.introEnabled)?.let {
            introSkipped = true
            player.seekTo(it)
            notice("已跳过片头")
        }
        if (IntroOutroPrefs.outroReached(pos, dur, st.outroSeconds, outroSkipped, st.outroEnabled)) {
            outroSkipped = true
            if (st.hasNextEpisode && st.autoPlayNext) autoAdvance() else player.pause()
        }
        val now = System.currentTimeMillis()
        if (player.isPlaying && now - lastHistorySaveMs >= HISTORY_INTERVAL_MS) saveHistoryNow()
    }

    fun togglePlay() {
        val player = engine?.player ?: return
        if (player.isPlaying) pause() else play()
    }

    override fun play() {
        val player = engine?.player ?: return
        if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
        player.play()
    }

    override fun pause() {
        engine?.player?.pause()
    }

    override fun seekTo(ms: Long) {
        val target = ms.coerceAtLeast(0L)
        engine?.player?.seekTo(target)
        _state.update { it.copy(positionMs = target, ended = false) }
    }

    override fun currentPositionMs(): Long = engine?.player?.currentPosition ?: _state.value.positionMs

    override fun durationMs(): Long = _state.value.durationMs

    override fun isPlaying(): Boolean = engine?.player?.isPlaying ?: false

    override var rate: Float
        get() = _state.value.speed
        set(value) = setSpeed(value)

    /** 设倍速；开启「按视频记住倍速」时一并记下。 */
    fun setSpeed(speed: Float) {
        _state.update { it.copy(speed = speed) }
        engine?.setSpeed(speed)
        if (_state.value.rememberSpeedPerVideo) {
            viewModelScope.launch { runCatching { container.settings.setSpeedForVideo(vodId, speed) } }
        }
    }

    private var speedBeforeBoost: Float? = null

    fun speedBoostStart() {
        if (speedBeforeBoost != null) return
        speedBeforeBoost = _state.value.speed
        engine?.setSpeed(playerPrefs.longPressSpeed)
    }

    fun speedBoostEnd() {
        val before = speedBeforeBoost ?: return
        speedBeforeBoost = null
        engine?.setSpeed(before)
    }

    // ── 界面状态 ──

    fun toggleControls() = _state.update { it.copy(controlsVisible = !it.controlsVisible, interactionVersion = it.interactionVersion + 1) }

    fun interact() = _state.update { it.copy(controlsVisible = true, interactionVersion = it.interactionVersion + 1) }

    fun hideControls() = _state.update { it.copy(controlsVisible = false) }

    fun toggleLock() = _state.update { it.copy(locked = !it.locked, controlsVisible = true) }

    fun toggleFullscreen() = _state.update { it.copy(isFullscreen = !it.isFullscreen) }

    fun setFullscreen(fullscreen: Boolean) = _state.update { it.copy(isFullscreen = fullscreen) }

    // ── 片头 / 片尾 ──

    fun setIntroSeconds(seconds: Int) {
        introOutroPrefs.setIntro(vodId, seconds)
        _state.update { it.copy(introSeconds = IntroOutroPrefs.normalize(seconds)) }
    }

    fun setOutroSeconds(seconds: Int) {
        introOutroPrefs.setOutro(vodId, seconds)
        _state.update { it.copy(outroSeconds = IntroOutroPrefs.normalize(seconds)) }
    }

    fun setIntroEnabled(enabled: Boolean) {
        introOutroPrefs.setIntroEnabled(vodId, enabled)
        _state.update { it.copy(introEnabled = enabled) }
    }

    fun setOutroEnabled(enabled: Boolean) {
        introOutroPrefs.setOutroEnabled(vodId, enabled)
        _state.update { it.copy(outroEnabled = enabled) }
    }

    fun markIntroHere() {
        setIntroSeconds((currentPositionMs() / 1000).toInt())
        setIntroEnabled(true)
    }

    fun markOutroHere() {
        val st = _state.value
        if (st.durationMs <= 0) return
        setOutroSeconds(((st.durationMs - currentPositionMs()) / 1000).toInt())
        setOutroEnabled(true)
    }

    // ── 收藏 ──

    fun toggleFavorite() {
        val video = _state.value.video ?: return
        viewModelScope.launch {
            val added = runCatching { container.favorites.toggle(video) }.getOrNull() ?: return@launch
            _state.update { it.copy(isFavorite = added, notice = newNotice(if (added) "已收藏" else "已取消收藏")) }
        }
    }

    // ── 历史 ──

    /** 按当前进度写一条观看记录；与上一次写入串行，账号同步中时等同步结束。 */
    private fun saveHistoryNow() {
        val st = _state.value
        val video = st.video ?: return
        if (st.sourceKey.isBlank() && st.sources.isNotEmpty() && !isOfflineMode) return
        lastHistorySaveMs = System.currentTimeMillis()
        val record = WatchRecord(
            video = video,
            sourceKey = st.sourceKey,
            sourceName = st.sourceName,
            episodeIndex = st.episodeIndex,
            episodeName = st.displayEpisodeName,
            positionMs = st.positionMs,
            durationMs = st.durationMs,
            episodeUrl = st.currentEpisode?.url.orEmpty(),
            season = st.currentEpisode?.season ?: 0,
        )
        val previous = historyJob
        historyJob = saveScope.launch {
            container.account.state.first { isNotSyncing(it) }
            saveHistory(previous, record)
        }
    }

    internal suspend fun saveHistory(previous: Job?, record: WatchRecord) {
        // Waits for the previous save so upserts land in call order.
        previous?.join()
        runCatching { container.history.upsert(record) }
    }

    /** True when the account state is not currently syncing. */
    private fun isNotSyncing(state: AccountState): Boolean = !state.syncing

    // ── 弹幕 ──

    private fun loadDanmaku() {
        danmakuJob?.cancel()
        val st = _state.value
        val key = st.sourceKey
        val index = st.episodeIndex
        _state.update { it.copy(danmakuLoading = true, danmakuError = null) }
        danmakuJob = viewModelScope.launch {
            val local = withContext(Dispatchers.IO) { container.danmakuStore.localFor(vodId, key, index) }
            val result = if (isOfflineMode) {
                DanmakuLoadResult.Empty
            } else {
                runCatching { container.hive.danmaku.load(st.sources, key, index, st.episodeName) }
                    .getOrElse { DanmakuLoadResult.Error(it.message ?: "弹幕加载失败") }
            }
            val (items, source, error) = when (result) {
                is DanmakuLoadResult.Ready -> Triple(result.items, result.sourceName, null)
                is DanmakuLoadResult.NoOfficialSource -> Triple(emptyList(), "", result.message)
                is DanmakuLoadResult.Error -> Triple(emptyList(), "", result.message)
                DanmakuLoadResult.Empty -> Triple(emptyList<DanmakuItem>(), "", null)
            }
            _state.update {
                it.copy(
                    danmakuItems = (items + local).sortedBy { d -> d.timeMs },
                    danmakuLoading = false,
                    danmakuError = error,
                    danmakuSourceName = source,
                    danmakuSources = listOfNotNull(source.takeIf { s -> s.isNotBlank() }),
                )
            }
        }
    }

    fun retryDanmaku() = loadDanmaku()

    fun toggleDanmaku() = setDanmakuSettings(_state.value.danmakuSettings.let { it.copy(enabled = !it.enabled) })

    /** 保存弹幕设置；偏移按本片单独保存。 */
    fun setDanmakuSettings(settings: DanmakuSettings) {
        val s = settings.normalized()
        container.danmakuPrefs.save(s)
        if (s.offsetMs != _state.value.danmakuSettings.offsetMs) container.danmakuPrefs.setOffset(vodId, s.offsetMs)
        _state.update { it.copy(danmakuSettings = s) }
    }

    /** 发一条本地弹幕：存下并立即出现在当前时间点。 */
    fun sendDanmaku(text: String) {
        val clean = text.trim()
        if (clean.isEmpty()) return
        val st = _state.value
        val item = DanmakuItem(
            timeMs = currentPositionMs(),
            text = clean,
            colorArgb = 0xFFFFFFFF.toInt(),
            mode = DanmakuMode.SCROLL,
            sizeSp = st.danmakuSettings.sizeSp,
            isLocal = true,
        )
        _state.update { it.copy(danmakuItems = (it.danmakuItems + item).sortedBy { d -> d.timeMs }) }
        saveScope.launch { container.danmakuStore.add(vodId, st.sourceKey, st.episodeIndex, item) }
    }

    // ── 一起看 ──

    /** 把本播放器交给一起看会话：房主上报、观众跟随。 */
    private fun attachWatchTogether() {
        val st = _state.value
        container.watchTogether.attach(this, WatchTogetherVideo(vodId, st.sourceKey, st.episodeIndex), st.displayTitle)
    }

    override fun onCleared() {
        saveHistoryNow()
        container.watchTogether.detach(this)
        super.onCleared()
    }

    private companion object {
        const val TICK_MS = 500L
        const val HISTORY_INTERVAL_MS = 5_000L
    }
}
