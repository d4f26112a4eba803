/*
 * Coordinates DLNA casting: SsdpDiscovery finds devices, DlnaController sends transport commands,
 * and CastRelayServer can serve the media from this phone over the LAN. Public operations report
 * their outcome through the state, devices and scanning flows rather than by throwing, and each
 * Async variant just launches its suspend version on the injected scope. A cast needs a prior
 * connect, because it proceeds only from a Casting state and reuses that state's device. After
 * playback starts, a polling coroutine refreshes position and play state once a second until the
 * cast stops, the device changes or polling fails repeatedly.
 */
package com.garvefen.kankan.core.cast

import android.content.Context
import android.util.Log
import com.garvefen.kankan.core.domain.SettingsRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Short connect timeout so unreachable devices fail fast. This default client is shared by
 * discovery, control and the relay.
 */
internal fun createCastHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .writeTimeout(15, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
    .followRedirects(true)
    .build()

/**
 * 投屏的总门面：控制命令直接发到 DLNA 设备，本机只负责搜索 / 选设备 / 传输控制 / 轮询状态。
 *
 * - **拉流 vs 中继**：默认把原 URL 直接交给设备（设备自己拉流）；当片源带 HTTP 请求头、
 *   是本地文件或设置强制开启时，改走本机 [CastRelayServer] 中继，地址换成局域网地址
 * - **进度**：投屏后轮询 [DlnaController.getPositionInfo]，把状态推到 [state]
 * - **容错原则**：网络类操作（搜索/连接/投屏）全部捕获异常转成 [CastState.Error]，绝不让
 *   调用方因为设备不可达而崩溃
 */
class CastController(
  context: Context,
  private val settings: SettingsRepository,
  private val scope: CoroutineScope,
  private val http: OkHttpClient = createCastHttpClient(),
) {
  private val discovery = SsdpDiscovery(context, http)
  private val dlna = DlnaController(http)
  private val relay = CastRelayServer(context, http, scope)

  private val _state = MutableStateFlow<CastState>(CastState.Idle)
  val state: StateFlow<CastState> = _state.asStateFlow()
  private val _devices = MutableStateFlow<List<CastDevice>>(emptyList())
  val devices: StateFlow<List<CastDevice>> = _devices.asStateFlow()
  private val _scanning = MutableStateFlow(false)
  val scanning: StateFlow<Boolean> = _scanning.asStateFlow()

  // 缓存设置里的 castRelayDefault，供投屏时同步决定是否走中继
  @Volatile
  private var castRelayDefault: Boolean = false

  /** 设置里是否默认走中继 */
  val relayDefaultEnabled: Boolean
    get() = castRelayDefault

  // Started at construction, so castRelayDefault stays false until settings first emit, and a cast
  // made before then decides without the saved setting.
  private val settingsJob: Job =
    scope.launch {
      settings.settings.collect { castRelayDefault = it.castRelayDefault }
    }

  /** 状态轮询任务；投屏开始时重建，停止时取消 */
  private var pollJob: Job? = null

  // ════════════════════════════════════════════════════════════════
  // 设备发现
  // ════════════════════════════════════════════════════════════════

  /** 搜索局域网设备并回传结果；正在搜索时直接返回当前列表 */
  suspend fun scan(timeoutMs: Long = 5000L): List<CastDevice> {
    // A caller arriving while a scan is running gets the previous results, not the ones being
    // searched for.
    if (_scanning.value) return _devices.value
    _scanning.value = true
    // Scanning, Idle and Error only replace a non-casting state, so scanning during playback
    // leaves Casting intact.
    if (!_state.value.isCasting) _state.value = CastState.Scanning
    return try {
      val found = discovery.discover(timeoutMs)
      _devices.value = found
      if (!_state.value.isCasting) _state.value = CastState.Idle
      found
    } catch (e: Throwable) {
      Log.w(TAG, "搜索投屏设备失败", e)
      // A failed scan clears the list rather than keeping stale devices.
      _devices.value = emptyList()
      if (!_state.value.isCasting) _state.value = CastState.Error("搜索设备失败：${e.message ?: "网络不可用"}")
      emptyList()
    } finally {
      // This runs on success, failure and cancellation alike, so the flag can never stay stuck at
      // true.
      _scanning.value = false
    }
  }

  /** 后台扫描，扫描结果仍推到 [devices]，不阻塞页面导航。 */
  fun scanAsync(timeoutMs: Long = 5000L) {
    scope.launch { scan(timeoutMs) }
  }

  /**
   * 连接设备：校验它支持 AVTransport，并把它并入设备列表。成功后状态进入
   * [CastState.Casting]（播放状态取自设备）
   */
  suspend fun connect(device: CastDevice): Boolean {
    // hasAvTransport only means the device has a non-blank control URL.
    if (!device.hasAvTransport) {
      _state.value = CastState.Error("「${device.displayName}」不支持 AVTransport")
      return false
    }
    _state.value = CastState.Connecting(device)
    return try {
      // The transport query doubles as a reachability check, and the new state starts with an
      // empty title, zero position and duration, and no relay.
      val transport = dlna.getTransportInfo(device)
      _state.value = CastState.Casting(device, "", transport.isPlaying, 0L, 0L, false)
      // distinctBy keeps the first entry per id, so a device already in the list wins over the
      // newly connected copy.
      _devices.value = (_devices.value + device).distinctBy { it.id }
      true
    } catch (e: Throwable) {
      Log.w(TAG, "连接投屏设备失败: ${device.displayName}", e)
      _state.value = CastState.Error("连接「${device.displayName}」失败：${e.message ?: "设备无响应"}")
      false
    }
  }

  /** 点击设备列表项后台连接，连接结果由 [state] / 设备列表状态反馈。 */
  fun connectAsync(device: CastDevice) {
    scope.launch { connect(device) }
  }

  /**
   * 手动输入设备地址（兜底）：交给 [SsdpDiscovery.describeManual] 解析，找到设备后再连接
   */
  suspend fun connectManual(input: String): Boolean {
    val text = input.trim()
    if (text.isBlank()) return false
    // Set unconditionally, unlike scan, so a manual connect during playback replaces the Casting
    // state.
    _state.value = CastState.Scanning
    // Both an exception and a null result from describeManual end in the same error state.
    val device =
      runCatching { discovery.describeManual(text) }
        .getOrNull()
        ?: run {
          _state.value = CastState.Error("没有在「$text」找到可用的 DLNA 设备")
          return false
        }
    return connect(device)
  }

  /** 后台手动连接，适合从设置页输入 IP / URL 后直接反馈连接结果。 */
  fun connectManualAsync(input: String) {
    scope.launch { connectManual(input) }
  }

  // ════════════════════════════════════════════════════════════════
  // 投屏控制（直接发到电视）
  // ════════════════════════════════════════════════════════════════

  /**
   * 把一段媒体交给已连接的设备播放，并从 [startPositionMs] 起播。未连接时给出引导而非崩溃；
   * 设备不支持该格式等错误捕获后转 [CastState.Error]。拉流策略 / 中继决策见类注释；
   * 中继无局域网地址时也转为错误状态。
   */
  suspend fun cast(
    media: CastMedia,
    title: String,
    startPositionMs: Long = 0L,
  ) {
    if (media.url.isBlank()) {
      _state.value = CastState.Error("当前没有可投屏的地址")
      return
    }
    // The target device is taken from the current Casting state, so only a connected or
    // already-casting session can cast.
    val casting = _state.value as? CastState.Casting
    if (casting == null) {
      _state.value = CastState.Error("请先连接投屏设备")
      return
    }
    val device = casting.device

    // 决策要不要走中继：设置强制 / 片源带请求头 / 本地文件，都经本机中继转发。
    val useRelay = castRelayDefault || media.headers.isNotEmpty() || media.isLocalFile
    val sourceUrl =
      if (useRelay) {
        // start returns the relay's LAN URL for this media, or null when no local network address
        // exists.
        relay.start(media) ?: run {
          _state.value = CastState.Error("没有可用的局域网地址，请先连接 Wi-Fi 再投屏")
          return
        }
      } else {
        media.url
      }

    // The relay choice is recorded in viaRelay before any device call; playing stays false until
    // Play succeeds.
    _state.value = CastState.Casting(device, title, false, positionMs = startPositionMs, durationMs = 0L, viaRelay = useRelay)
    try {
      dlna.setAvTransportUri(device, sourceUrl, title, media.kind)
      // 指定起播进度（续播），失败不影响播放
      if (startPositionMs > 0) runCatching { dlna.seek(device, startPositionMs) }
      dlna.play(device)
      // If stopCasting or a connect to another device changed the state during the device calls,
      // the result is dropped and no polling starts.
      if ((_state.value as? CastState.Casting)?.device?.id != device.id) return
      _state.value = CastState.Casting(device, title, playing = true, positionMs = startPositionMs, durationMs = 0L, viaRelay = useRelay)
      startPolling(device)
    } catch (e: Throwable) {
      Log.w(TAG, "投屏失败: ${media.url}", e)
      // The error is likewise dropped when the user has already moved on.
      if ((_state.value as? CastState.Casting)?.device?.id != device.id) return
      // The relay is stopped only when this cast started it.
      if (useRelay) relay.stop()
      _state.value = CastState.Error("投屏失败：${e.message ?: "设备不支持该视频"}")
    }
  }

  /** 播放页调用的投屏入口；后台完成设备通信，避免阻塞点击回调。 */
  fun castAsync(
    media: CastMedia,
    title: String,
    startPositionMs: Long = 0L,
  ) {
    scope.launch { cast(media, title, startPositionMs) }
  }

  // ────────────────────────────────────────────────────────────────
  // 电视端控制
  // ────────────────────────────────────────────────────────────────

  fun play() = performControl { device -> dlna.play(device) }

  fun pause() = performControl { device -> dlna.pause(device) }

  /** 拖动调整电视进度；指令后立即回读一次状态，进度条快速跟上 */
  fun seekTo(positionMs: Long) {
    val casting = _state.value as? CastState.Casting ?: return
    scope.launch {
      // Negative targets are clamped to 0.
      runCatching { dlna.seek(casting.device, positionMs.coerceAtLeast(0)) }
        .onFailure { e -> if (_state.value is CastState.Casting) _state.value = casting.copy(error = "调整进度失败：${e.message}") }
      // The state is read back even after a failed seek, so the bar reflects the device's actual
      // position.
      refreshOnce(casting.device)
    }
  }

  /**
   * 停止投屏，设备刚好离线也不会崩：
   * - 取消状态轮询：否则残留轮询会在连续失败 [MAX_POLL_FAILURES] 次后把状态改成「设备无响应」
   *   Error，覆盖掉 Idle。
   * - 发 Stop 通知电视（失败静默，本来就是尽力而为）。
   */
  fun stopCasting() {
    val casting = _state.value as? CastState.Casting
    // Polling is cancelled before the state becomes Idle, so a late poll cannot turn Idle into
    // Error.
    pollJob?.cancel()
    pollJob = null
    relay.stop()
    _state.value = CastState.Idle
    // Stop goes to the snapshot device in the background after the state is already Idle, and
    // nothing is sent when no cast was active.
    if (casting != null) scope.launch { runCatching { dlna.stop(casting.device) } }
  }

  /** 停止投屏、停止设置监听和中继 */
  fun close() {
    stopCasting()
    // After close, castRelayDefault no longer follows later settings changes.
    settingsJob.cancel()
    relay.stop()
  }

  // ────────────────────────────────────────────────────────────────
  // 内部：控制 / 轮询
  // ────────────────────────────────────────────────────────────────

  private fun performControl(block: suspend (CastDevice) -> Unit) {
    // This does nothing when no device is casting.
    val casting = _state.value as? CastState.Casting ?: return
    scope.launch {
      runCatching { block(casting.device) }
        .onFailure { e -> if (_state.value is CastState.Casting) _state.value = casting.copy(error = "控制失败：${e.message ?: "设备无响应"}") }
      // 操作后回读真实状态（play/pause 指令不带状态反馈），让 UI 与电视同步
      refreshOnce(casting.device)
    }
  }

  /** 回读一次状态（Position + Transport）并写入 [state]。 */
  private suspend fun refreshOnce(device: CastDevice) {
    // Failure of the position query is tolerated alone, while a failed transport query skips the
    // whole update.
    val casting = _state.value as? CastState.Casting ?: return
    runCatching {
      val transport = dlna.getTransportInfo(device)
      val position = runCatching { dlna.getPositionInfo(device) }.getOrNull()
      if (_state.value !is CastState.Casting) return@runCatching
      // Invalid readings keep the old values, so a position of -1 or a duration of 0 leaves the
      // previous numbers in place.
      _state.value =
        casting.copy(
          playing = transport.isPlaying,
          positionMs = position?.positionMs?.takeIf { it >= 0 } ?: casting.positionMs,
          durationMs = position?.durationMs?.takeIf { it > 0 } ?: casting.durationMs,
          error = null,
        )
    }
    // 回读失败不清掉既有显示数据，下一轮轮询还会再试
  }

  /**
   * 启动 1 秒轮询，驱动进度 / 播放状态。连续失败 [MAX_POLL_FAILURES] 次停止中继并转成错误状态
   * （设备离线）。
   */
  private fun startPolling(device: CastDevice) {
    // The previous loop is cancelled so only one poller ever writes the state.
    pollJob?.cancel()
    pollJob =
      scope.launch {
        var failures = 0
        while (isActive) {
          // The delay comes first, so the first reading arrives one second after playback starts.
          delay(POLL_INTERVAL_MS)
          val casting = _state.value as? CastState.Casting
          // Polling ends quietly once casting stops or switches to another device.
          if (casting == null || casting.device.id != device.id) return@launch
          try {
            val transport = dlna.getTransportInfo(device)
            val position = runCatching { dlna.getPositionInfo(device) }.getOrNull()
            _state.value =
              casting.copy(
                playing = transport.isPlaying,
                positionMs = position?.positionMs?.takeIf { it >= 0 } ?: casting.positionMs,
                durationMs = position?.durationMs?.takeIf { it > 0 } ?: casting.durationMs,
                error = null,
              )
            // Reset on success, so only consecutive failures count: fail, fail, succeed, fail
            // leaves failures at 1.
            failures = 0
          } catch (e: Throwable) {
            failures++
            if (failures >= MAX_POLL_FAILURES) {
              Log.w(TAG, "投屏设备无响应，停止轮询", e)
              relay.stop()
              _state.value = CastState.Error("投屏设备无响应，已断开")
              return@launch
            }
            // 偶发失败不立刻报错，给设备一点恢复时间
          }
        }
      }
  }

  private companion object {
    const val TAG = "CastController"

    /** 轮询间隔：1 秒一次。 */
    const val POLL_INTERVAL_MS = 1_000L
    /**
     * Number of consecutive poll failures after which the device is treated as gone.
     */
    const val MAX_POLL_FAILURES = 3
  }
}
