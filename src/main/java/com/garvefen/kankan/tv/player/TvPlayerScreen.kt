/*
 * Hosts TV playback: it creates a PlayerViewModel scoped to this video, source and episode, builds
 * a PlaybackEngine and attaches it, hides the system bars while shown, and pauses on stop unless
 * background audio is on. Compose state here holds the open drawer, progress-bar focus, the seek
 * hint and focus targets, while the view model owns playback state and whether the controls are
 * visible. The same panel, progress-focus and state holders are handed to the key handler and to
 * the composables, so both sides agree on what a remote key does. handleKey decides, for each key
 * code, whether the screen consumes it or lets the focused control have it.
 */
package com.garvefen.kankan.tv.player

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvefen.kankan.core.player.PlaybackEngine
import com.garvefen.kankan.core.player.PlayerError
import com.garvefen.kankan.core.player.PlayerUiState
import com.garvefen.kankan.core.player.formatPlayerTime
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.feature.player.PlayerViewModel
import com.garvefen.kankan.feature.player.VideoSurface
import com.garvefen.kankan.feature.player.findActivity
import com.garvefen.kankan.feature.player.startPlaybackService
import kotlinx.coroutines.delay

/** 遥控器快进/快退的步长。 */
private const val TV_SEEK_STEP_MS = 10_000L

/** 控制层无操作后自动收起的时长。 */
private const val TV_CONTROLS_HIDE_MS = 5_000L

/**
 * 电视播放页：全屏视频 + 弹幕，其上是控制层、右侧抽屉、缓冲/错误浮层、提示与快进提示。
 *
 * [initialSourceKey] 为空且 [initialEpisode] 为 0 时由播放器自行选源选集；[initialPosMs] 为 -1 时从历史续播。
 */
@Composable
fun TvPlayerScreen(
    container: AppContainer,
    vodId: String,
    initialSourceKey: String,
    initialEpisode: Int,
    onBack: () -> Unit,
    onOpenDetail: (String) -> Unit,
    onWatchTogether: () -> Unit,
    initialPosMs: Long = -1L,
) {
    // The key includes vod, source and episode, so each combination gets its own view model within
    // the same store owner.
    val vm: PlayerViewModel = viewModel(
        key = "tv/player/$vodId/$initialSourceKey/$initialEpisode",
        factory = viewModelFactory {
            initializer { PlayerViewModel(container, vodId, initialSourceKey, initialEpisode, initialStartMs = initialPosMs) }
        },
    )
    // The State holder is kept next to its value so key handling can read the latest state when a
    // key arrives, not the value from this composition.
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val state = stateHolder.value
    val context = LocalContext.current
    // remember has no keys, so cache size and preload seconds come from the first state only;
    // later changes do not rebuild the engine.
    val engine = remember { PlaybackEngine(context, PlaybackEngine.Config(state.diskCacheMb, state.preloadSeconds)) }
    DisposableEffect(engine) {
        vm.attachEngine(engine)
        // As the block's last expression, ReleasePlayerOnDispose supplies this effect's disposal
        // for the same engine instance that was just attached.
        ReleasePlayerOnDispose(vm, context, engine)
    }
    // 全屏播放：隐藏系统栏，离开时恢复。
    DisposableEffect(Unit) {
        val window = context.findActivity()?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        // Bars stay hidden but can be shown briefly with a swipe.
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        ShowSystemBarsOnDispose(controller)
    }
    // Starts the service when background audio becomes true; switching it off here does not stop
    // the service.
    LaunchedEffect(state.backgroundAudio) { if (state.backgroundAudio) startPlaybackService(context) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Reads vm.state.value when the event fires, so a later background-audio toggle is
        // honoured without registering the observer again.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && !vm.state.value.backgroundAudio) vm.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveLifecycleObserverOnDispose(lifecycleOwner, observer)
    }

    val focus = remember { TvPlayerFocusSet() }
    val tracker = remember { TvControlFocusTracker() }
    val panel = remember { mutableStateOf<TvPlayerPanel?>(null) }
    val progressFocused = remember { mutableStateOf(false) }
    // 关闭抽屉后焦点回到打开它的按钮。
    val focusAfterClose = remember { mutableStateOf<TvPlayerPanel?>(null) }
    var seekHint by remember { mutableStateOf<String?>(null) }
    // Each seek bumps the version, which restarts the clear timer even when the hint text is the
    // same, so the hint disappears 1.2 s after the last seek.
    var seekHintVersion by remember { mutableStateOf(0) }
    // Records which drawer was open so the focus effect can return focus to its button, and counts
    // as an interaction to delay auto-hide.
    val closePanel: () -> Unit = {
        focusAfterClose.value = panel.value
        panel.value = null
        vm.interact()
    }
    // Clamps to the range from 0 to the duration, or only at 0 when the duration is unknown.
    // Position 5,000 with delta -10,000 gives 0; position 55,000 with +10,000 and duration 60,000
    // gives 60,000.
    val seekBy: (Long) -> Unit = { delta ->
        val s = vm.state.value
        val max = if (s.durationMs > 0) s.durationMs else Long.MAX_VALUE
        val target = (s.positionMs + delta).coerceIn(0L, max)
        vm.seekTo(target)
        seekHint = "${if (delta >= 0) "快进" else "快退"} ${formatPlayerTime(target)} / ${formatPlayerTime(s.durationMs)}"
        seekHintVersion++
    }
    LaunchedEffect(seekHintVersion) {
        delay(1_200)
        seekHint = null
    }
    // 控制层无操作一段时间后收起；抽屉打开时不收起。
    LaunchedEffect(state.interactionVersion, state.controlsVisible, state.isPlaying, panel.value) {
        // Every interaction changes interactionVersion, which cancels the pending delay and starts
        // a new 5 s wait. The controls hide only while visible, playing and with no drawer open.
        if (state.controlsVisible && state.isPlaying && panel.value == null) {
            delay(TV_CONTROLS_HIDE_MS)
            vm.hideControls()
        }
    }
    // 控制层出现时焦点落在播放/暂停（刚关闭抽屉时落在打开它的按钮），收起时回到根节点接收方向键。
    LaunchedEffect(state.controlsVisible, panel.value, state.error) {
        // With a drawer or an error showing, focus is left to that layer.
        if (panel.value != null || state.error != null) return@LaunchedEffect
        val target = focusAfterClose.value?.let(focus::forPanel) ?: focus.playPause
        focusAfterClose.value = null
        // 等一帧让控件挂上焦点节点再请求。
        withFrameNanos { }
        // requestFocus throws when the requester is attached to no node, so a failure here is
        // ignored.
        runCatching { (if (state.controlsVisible) target else focus.root).requestFocus() }
    }

    // The intro and outro steps clamp at zero, so an intro of 5 s stepped by -10 becomes 0.
    val actions = TvPlayerActions(
        onBack = onBack,
        onInteract = vm::interact,
        onTogglePlay = vm::togglePlay,
        onSeekTo = vm::seekTo,
        onPrevEpisode = vm::prevEpisode,
        onNextEpisode = vm::nextEpisode,
        onSelectEpisode = vm::selectEpisode,
        onSelectSource = vm::selectSource,
        onSetSpeed = vm::setSpeed,
        onToggleDanmaku = vm::toggleDanmaku,
        onSetDanmakuSettings = vm::setDanmakuSettings,
        onRetryDanmaku = vm::retryDanmaku,
        onSetIntroEnabled = vm::setIntroEnabled,
        onStepIntroSeconds = { vm.setIntroSeconds((vm.state.value.introSeconds + it).coerceAtLeast(0)) },
        onMarkIntro = vm::markIntroHere,
        onSetOutroEnabled = vm::setOutroEnabled,
        onStepOutroSeconds = { vm.setOutroSeconds((vm.state.value.outroSeconds + it).coerceAtLeast(0)) },
        onMarkOutro = vm::markOutroHere,
        onRefresh = vm::refresh,
        onRetry = vm::retry,
        onRefreshEntitlement = vm::refreshEntitlement,
        onReloadDetail = vm::refresh,
        onSwitchSource = vm::switchSource,
        onToggleFavorite = vm::toggleFavorite,
        onOpenWatchTogether = onWatchTogether,
        onOpenPanel = { panel.value = it },
        onClosePanel = closePanel,
        onOpenVideo = onOpenDetail,
    )

    // The root requester and onKeyEvent sit on the same focusable Box. Keys from focused children
    // also reach this handler, so returning false leaves a key with the focused control.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focus.root)
            .onKeyEvent(
                TvPlayerKeyHandler(vm, state.controlsVisible, seekBy, closePanel, onBack, panel, stateHolder, progressFocused),
            )
            .focusable(),
    ) {
        VideoSurface(engine, state)
        // Any of the three loading flags shows the buffering overlay over the video.
        if (state.isLoadingDetail || state.isStreamLoading || state.isBuffering) TvPlayerBuffering()
        // While a drawer is open it replaces the control layer.
        if (state.controlsVisible && panel.value == null) {
            TvPlayerControlLayer(
                state = state,
                actions = actions,
                focus = focus,
                tracker = tracker,
                focusLocked = state.error == null,
                isWatchingTogether = state.watchTogetherInRoom,
                onProgressFocusChanged = { progressFocused.value = it },
            )
        }
        panel.value?.let { current ->
            TvPlayerDrawer(
                panel = current,
                state = state,
                actions = actions,
                onOpenPanel = { panel.value = it },
                onClose = closePanel,
            )
        }
        // A playback error takes priority; a detail error is wrapped as one that cannot offer a
        // source switch.
        val error = state.error ?: state.detailError?.let { PlayerError(message = it, canSwitchSource = false) }
        // Switching is offered only when more than one source exists.
        error?.let { TvPlayerErrorLayer(it, actions, allowSwitchSource = state.sources.size > 1) }
        state.notice?.let {
            TvPlayerNoticePill(it, vm::consumeNotice, Modifier.align(Alignment.TopCenter).padding(top = 96.dp))
        }
        seekHint?.let { TvSeekHint(it, Modifier.align(Alignment.Center)) }
    }
}

/**
 * 播放页按键：抽屉打开时只处理 BACK（关闭抽屉）；出错时交给错误浮层。控制层收起时 OK 切换播放并唤出控制层，
 * ←/→ 快退/快进 10 秒，↑/↓ 唤出控制层，BACK 返回；控制层显示时进度条获焦可 ←/→ 快进快退，BACK 收起控制层。
 * 返回 true 表示按键已消费。
 */
internal fun handleKey(
    vm: PlayerViewModel,
    controlsShown: Boolean,
    seekBy: (Long) -> Unit,
    closePanel: () -> Unit,
    onBack: () -> Unit,
    panelState: MutableState<TvPlayerPanel?>,
    state: State<PlayerUiState>,
    progressFocused: MutableState<Boolean>,
    keyCode: Int,
): Boolean {
    // While a drawer is open only BACK is consumed; other keys return false so the drawer's
    // focused controls receive them.
    if (panelState.value != null) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false
        closePanel()
        return true
    }
    // A detail error counts as an error here just as a playback error does.
    val hasError = state.value.error != null || state.value.detailError != null
    // 控制层显示时任何按键都算一次操作，推迟自动收起。
    if (controlsShown) vm.interact()
    when (keyCode) {
        // With an error showing, or with the controls hidden, BACK leaves the screen instead of
        // only hiding the controls.
        KeyEvent.KEYCODE_BACK -> if (controlsShown && !hasError) vm.hideControls() else onBack()
        // Play/pause is consumed in every case, including while an error is shown.
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> vm.togglePlay()
        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
            // With the controls shown, the arrows seek only while the progress bar has focus;
            // otherwise false lets focus move between buttons.
            if (hasError || (controlsShown && !progressFocused.value)) return false
            seekBy(if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) TV_SEEK_STEP_MS else -TV_SEEK_STEP_MS)
        }
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
            // While the controls are shown, OK belongs to the focused button, so it is not
            // consumed here.
            if (controlsShown || hasError) return false
            vm.togglePlay()
            vm.interact()
        }
        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
            if (controlsShown || hasError) return false
            vm.interact()
        }
        else -> return false
    }
    // Reached only by the branches above that handled the key.
    return true
}
