/*
 * Mirrors the settings repository and the account state into one SettingsUiState flow, and saves
 * setting changes through the repository in viewModelScope coroutines. The screen sees a saved
 * value only when the repository's settings flow emits it again. Cache sizing and clearing, the
 * data source probe, logout and sync also run as coroutines and post their result to the single
 * message field, which the UI must clear with consumeMessage. Dialog visibility is switched
 * through SettingDialog.set on the state.
 */
package com.garvefen.kankan.feature.mine

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import coil3.SingletonImageLoader
import com.garvefen.kankan.core.domain.AccountRepository
import com.garvefen.kankan.core.domain.AppSettings
import com.garvefen.kankan.core.domain.SettingsRepository
import com.garvefen.kankan.core.domain.ThemeMode
import com.garvefen.kankan.core.player.PlayerMediaCache
import com.garvefen.kankan.core.source.hive.HiveSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** 设置页 ViewModel：订阅仓库状态到 [SettingsUiState]；写操作完成后由流自动回写（写完即见）。 */
class SettingsViewModel(
  private val settings: SettingsRepository,
  private val account: AccountRepository,
  private val appContext: Context,
  versionName: String,
  private val hive: HiveSource? = null,
) : ViewModel() {

  /**
   * Only versionName is set here; settings and account keep SettingsUiState defaults until the
   * collectors in init first emit.
   */
  private val _state = MutableStateFlow(SettingsUiState(versionName = versionName))
  val state: StateFlow<SettingsUiState> = _state.asStateFlow()

  init {
    // Each collector copies only its own field inside update, so an emission from one flow never
    // overwrites the field the other flow wrote.
    viewModelScope.launch { settings.settings.collect { s -> _state.update { it.copy(settings = s) } } }
    viewModelScope.launch { account.state.collect { a -> _state.update { it.copy(account = a) } } }
    // The size is computed at construction, so the cache row has a value without any user action.
    refreshCacheSize()
  }

  // region 开关 / 选择项（立即写入，界面由设置流回写）

  fun setAutoPlayNext(enabled: Boolean) = update { it.copy(autoPlayNext = enabled) }
  fun setRememberSpeed(enabled: Boolean) = update { it.copy(rememberSpeedPerVideo = enabled) }
  fun setAutoSwitchSource(enabled: Boolean) = update { it.copy(autoSwitchSource = enabled) }
  fun setShowBattery(enabled: Boolean) = update { it.copy(showBattery = enabled) }
  fun setShowClock(enabled: Boolean) = update { it.copy(showClock = enabled) }
  fun setBackgroundPlay(enabled: Boolean) = update { it.copy(backgroundPlay = enabled) }
  /**
   * Negative input is clamped, so -5 saves 0. The dialog closes at once, before the save coroutine
   * ends, so a failed save shows up only as a message.
   */
  fun setDiskCacheLimit(mb: Int) { update { it.copy(diskCacheLimitMb = mb.coerceAtLeast(0)) } ; closeDialog(SettingDialog.DISK_CACHE) }
  /**
   * The minimum is one second: 0 or -3 both save 1.
   */
  fun setPreloadSeconds(seconds: Int) { update { it.copy(preloadSeconds = seconds.coerceAtLeast(1)) } ; closeDialog(SettingDialog.PRELOAD) }
  fun setWifiOnlyPlay(enabled: Boolean) = update { it.copy(wifiOnlyPlay = enabled) }
  fun setWifiOnlyDownload(enabled: Boolean) = update { it.copy(wifiOnlyDownload = enabled) }
  /**
   * The dialog closes right after the write is launched and does not wait for it.
   */
  fun setThemeMode(mode: ThemeMode) { update { it.copy(themeMode = mode) } ; closeDialog(SettingDialog.THEME) }
  fun setShowDoubanScore(enabled: Boolean) = update { it.copy(showDoubanScore = enabled) }
  fun setCastRelayDefault(enabled: Boolean) = update { it.copy(castRelayDefault = enabled) }
  // endregion

  // region 缓存

  fun clearCache() {
    viewModelScope.launch {
      _state.update { it.copy(cacheCalculating = true) }
      // cacheSize runs after the deletions, so the value is what remains, not what was freed.
      val remaining = withContext(Dispatchers.IO) {
        // 依次清 Coil 图片缓存、cacheDir 下的文件并释放播放器媒体缓存；各步失败互不影响。
        runCatching {
          SingletonImageLoader.get(appContext).run {
            memoryCache?.clear()
            diskCache?.clear()
          }
        }
        // listFiles can return null, and then nothing is deleted. The entries inside cacheDir are
        // removed, but the directory itself stays.
        runCatching { appContext.cacheDir.listFiles()?.forEach { it.deleteRecursively() } }
        runCatching { PlayerMediaCache.release() }
        cacheSize()
      }
      // This message is shown even if some steps above failed, because runCatching swallows each
      // error.
      _state.update { it.copy(cacheCalculating = false, cacheBytes = remaining, message = "缓存已清理，下载文件保留") }
    }
  }

  fun refreshCacheSize() {
    viewModelScope.launch {
      _state.update { it.copy(cacheCalculating = true) }
      // The directory walk does disk I/O, so it runs on the IO dispatcher.
      val size = withContext(Dispatchers.IO) { cacheSize() }
      _state.update { it.copy(cacheCalculating = false, cacheBytes = size) }
    }
  }

  /** 估算缓存占用：取 Coil 磁盘缓存大小与 cacheDir 目录树文件总大小中的较大值。 */
  private fun cacheSize(): Long {
    // Any failure here counts as 0 bytes.
    val a = runCatching { SingletonImageLoader.get(appContext).diskCache?.size ?: 0L }.getOrDefault(0L)
    val b = runCatching { appContext.cacheDir.walkTopDown().filter { it.isFile }.sumOf { it.length() } }.getOrDefault(0L)
    // The max is taken, not the sum. For example, a = 30 MB and b = 50 MB reports 50 MB.
    return maxOf(a, b)
  }
  // endregion

  // region 数据源能力探测

  /** 打开数据源弹窗并（重新）探测；hive==null（当前版本未装配）时直接提示不可用。 */
  fun openSourceDialog() {
    _state.update { it.copy(sourceDialog = true) }
    refreshSource()
  }

  fun closeSourceDialog() {
    _state.update { it.copy(sourceDialog = false) }
  }

  /** 对当前数据源发起探测，逐项回写可用性与错误明细。 */
  fun refreshSource() {
    // Copying the value to a local val lets it smart-cast to non-null inside the coroutine below.
    val remoteSource = hive
    if (remoteSource == null) {
      _state.update {
        it.copy(
          sourceChecking = false,
          sourceSummary = "数据源未初始化",
          sourceDetail = "当前安装包没有装配新数据源（离线模式）",
        )
      }
      return
    }
    // A call made while a probe is running returns without starting another probe.
    if (_state.value.sourceChecking) return
    _state.update { it.copy(sourceChecking = true) }
    viewModelScope.launch {
      // Any exception from the probe becomes null and is reported as a failure with an empty
      // detail.
      val caps = runCatching { remoteSource.capabilities(true) }.getOrNull()
      if (caps == null) {
        _state.update { it.copy(sourceChecking = false, sourceSummary = "探测失败", sourceDetail = "") }
        return@launch
      }
      val detail = buildString {
        append("域名：").append(caps.baseUrl.ifBlank { "未解析" })
        append("\n二级公钥握手：").append(if (caps.protoReady) "正常" else "未配置（服务端 100016）")
        append("\n首页装修：").append(if (caps.home) "可用" else "不可用")
        append("\n分类/筛选：").append(if (caps.discover) "可用" else "不可用")
        append("\n搜索：").append(if (caps.search) "可用" else "不可用")
        append("\n排行榜：").append(if (caps.ranking) "可用" else "不可用")
        append("\n详情：").append(if (caps.detail) "可用" else "不可用")
        append("\n播放地址：").append(if (caps.play) "可用" else "不可用")
        append("\n弹幕：").append(if (caps.danmaku) "可用" else "不可用")
        append("\n账号：").append(if (caps.account) "可用" else "不可用")
        if (caps.notes.isNotEmpty()) {
          append("\n\n错误明细：")
          // Each note message is cut to at most 80 characters, while its key is printed in full.
          caps.notes.forEach { (di, msg) -> append("\n· ").append(di).append("：").append(msg.take(80)) }
        }
      }
      // sourceBaseUrl changes only on success; after a failure the earlier value stays.
      _state.update {
        it.copy(
          sourceChecking = false,
          sourceSummary = caps.summary(),
          sourceDetail = detail,
          sourceBaseUrl = caps.baseUrl,
        )
      }
    }
  }
  // endregion

  // region 弹窗路由

  fun openChangePasswordDialog() = openDialog(SettingDialog.CHANGE_PASSWORD)

  fun closeChangePasswordDialog() = closeDialog(SettingDialog.CHANGE_PASSWORD)

  /** 弹窗内改密成功回调：关窗并提示。 */
  fun changePasswordDone(message: String) {
    // The dialog closes first, and then the message replaces any pending one.
    closeDialog(SettingDialog.CHANGE_PASSWORD)
    notify(message)
  }

  fun requestLogout() = openDialog(SettingDialog.LOGOUT)

  fun cancelLogout() = closeDialog(SettingDialog.LOGOUT)

  fun confirmLogout() {
    // The dialog closes before the logout finishes, and the outcome arrives later as a message.
    closeDialog(SettingDialog.LOGOUT)
    viewModelScope.launch {
      runCatching { account.logout() }
        .onSuccess { notify("已退出登录") }
        .onFailure { notify(it.message ?: "退出失败，请稍后重试") }
    }
  }

  // region 云端设置同步

  /** 手动立即同步：未登录提示先登录；正在同步时忽略。后台进行不阻塞 UI。 */
  fun syncNow() {
    // This check reads the current state snapshot only once, at the moment of the tap.
    if (!_state.value.loggedIn) { notify("请先登录后再同步"); return }
    // Taps made while a sync is already running are dropped silently, with no message.
    if (_state.value.account.syncing) return
    viewModelScope.launch {
      runCatching { account.syncNow() }
        .onSuccess { notify("同步完成") }
        .onFailure { notify(it.message ?: "同步失败，请稍后重试") }
    }
  }
  // endregion

  fun openDiskCacheDialog() = openDialog(SettingDialog.DISK_CACHE)

  fun openPreloadDialog() = openDialog(SettingDialog.PRELOAD)

  fun openThemeDialog() = openDialog(SettingDialog.THEME)

  /**
   * All five dialog flags are reset together, but sourceDialog is left unchanged;
   * closeSourceDialog handles that one.
   */
  fun closeDialogs() {
    _state.update {
      it.copy(
        changePasswordDialog = false,
        logoutDialog = false,
        diskCacheDialog = false,
        preloadDialog = false,
        themeDialog = false,
      )
    }
  }
  // endregion

  // region 一次性提示（界面显示后调用 consumeMessage 清除）

  fun notify(text: String) {
    // There is a single message slot, so a new notify replaces any message the UI has not yet
    // consumed.
    _state.update { it.copy(message = text) }
  }

  fun consumeMessage() {
    _state.update { it.copy(message = null) }
  }
  // endregion

  private fun update(transform: (AppSettings) -> AppSettings) {
    viewModelScope.launch {
      // The transform gets the repository's own current AppSettings, so fields it does not touch
      // keep their stored values. Any failure shows one generic message.
      runCatching { settings.update(transform) }
        .onFailure { notify("设置保存失败，请稍后再试") }
      // 设置写入不回传界面：仓库的 settings 流自动回写当前状态（写完即见）。
    }
  }

  /** 弹窗开关的原子改写。 */
  @Synchronized
  private fun openDialog(dialog: SettingDialog) {
    // @Synchronized locks on this ViewModel, so open and close calls from different threads run
    // one at a time.
    _state.update { dialog.set(it, true) }
  }

  /** 见 [openDialog]。 */
  @Synchronized
  private fun closeDialog(dialog: SettingDialog) {
    // The same SettingDialog.set path as opening, with false.
    _state.update { dialog.set(it, false) }
  }
}
