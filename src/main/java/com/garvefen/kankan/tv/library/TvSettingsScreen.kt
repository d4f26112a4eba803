/*
 * Builds the TV settings page on top of a SettingsViewModel created from the app container, and
 * redraws from the model's state flow. Toggle rows write straight through the model's setters.
 * Rows with a list of choices only set the local `dialog` state, and the `when` block below then
 * draws one picker whose selection closes it and writes the value. The default speed is the
 * exception: it is written with `applyPlaySpeed` in a coroutine instead of through the model. On
 * entry a short delay hands focus to the first row, and any toast message is cleared by the model
 * about 2.6 s after it appears.
 */
package com.garvefen.kankan.tv.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.feature.mine.SettingsViewModel
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.TvConfirmDialog
import com.garvefen.kankan.tv.ui.TvDimens
import com.garvefen.kankan.tv.ui.TvListRow
import com.garvefen.kankan.tv.ui.TvPageHeader
import com.garvefen.kankan.tv.ui.TvToggleRow
import com.garvefen.kankan.ui.icons.AppIcons
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 默认倍速选项
private val TvSpeedOptions = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f, 2.5f, 3.0f)

// ── 主屏 ─────────────────────────────────────────────────────

@Composable
fun TvSettingsScreen(container: AppContainer, onBack: () -> Unit, onOpenAccount: () -> Unit) {
    val context = LocalContext.current
    // The factory's initializer runs only when the ViewModelStore has no SettingsViewModel yet, so
    // the container and context are captured at first creation and reused after that.
    val model: SettingsViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                // The application context is passed so the ViewModel, which can outlive this
                // composition, does not keep a reference to the activity.
                SettingsViewModel(
                    settings = container.settings,
                    account = container.account,
                    appContext = context.applicationContext,
                    versionName = "2.0.2"
                )
            }
        }
    )
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes every
    // row that reads it.
    val state by model.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // A single enum means at most one picker is open at a time. It is held with `remember`, not
    // `rememberSaveable`, so an open picker is lost if the activity is recreated.
    var dialog by remember { mutableStateOf(SettingsDialog.NONE) }

    val firstRowFocusRequester = remember { FocusRequester() }
    // 进入页面稍候把焦点交给第一项"默认倍速"。
    LaunchedEffect(Unit) {
        // The speed row must be composed and attached to the requester before focus can move.
        // `requestFocus` throws if the requester is not attached yet, so `runCatching` swallows
        // that case instead of crashing.
        delay(150)
        runCatching { firstRowFocusRequester.requestFocus() }
    }

    // Toast 自动清空：消息出现后 ~2.6s 调用 consumeMessage 复位。
    LaunchedEffect(state.message) {
        // The effect is keyed on the message, so a new message cancels the pending delay and gets
        // the full 2.6 s. A null or blank message exits at once and nothing is consumed.
        if (state.message.isNullOrBlank()) return@LaunchedEffect
        delay(2_600)
        model.consumeMessage()
    }

    // The header takes its natural height, and the `weight(1f)` Box below it gets all the
    // remaining height for the list and toast.
    Column(modifier = Modifier.fillMaxSize().background(TvColors.bg)) {
        TvPageHeader(
            title = "设置",
            subtitle = "幕间 v${state.versionName}",
            onBack = onBack
        )

        // Toast 浮在内容之上（不挤占表单高度）。
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Every item key must stay unique, because LazyColumn throws on duplicate keys. The
            // stable keys also let focus and scroll position follow the same row across
            // recompositions.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = TvDimens.screenPadding,
                    end = TvDimens.screenPadding,
                    bottom = 20.dp
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // ── 播放 ──
                item(key = "label-play") { TvGroupLabel("播放") }
                // 首次焦点落在这一行。
                item(key = "speed") {
                    // This is the only row holding `firstRowFocusRequester`, so removing it or
                    // moving the requester changes where the initial focus lands.
                    TvListRow(
                        title = "默认倍速",
                        detail = "进入播放器时的初始倍速",
                        value = tvFormatSpeed(state.settings.playSpeed),
                        icon = AppIcons.speed,
                        onClick = { dialog = SettingsDialog.SPEED },
                        focusRequester = firstRowFocusRequester
                    )
                }
                item(key = "auto-next") {
                    // Toggle rows have no dialog: each flip calls the model setter immediately
                    // with the new checked value.
                    TvToggleRow(
                        title = "自动连播",
                        checked = state.settings.autoPlayNext,
                        onCheckedChange = { model.setAutoPlayNext(it) },
                        detail = "一集放完自动播下一集"
                    )
                }
                item(key = "remember-speed") {
                    TvToggleRow(
                        title = "记住每部剧的倍速",
                        checked = state.settings.rememberSpeedPerVideo,
                        onCheckedChange = { model.setRememberSpeed(it) },
                        detail = "下次打开同一部剧沿用上次的倍速"
                    )
                }
                item(key = "auto-source") {
                    TvToggleRow(
                        title = "自动换源",
                        checked = state.settings.autoSwitchSource,
                        onCheckedChange = { model.setAutoSwitchSource(it) },
                        detail = "当前线路解析失败时切到其它线路"
                    )
                }
                item(key = "preload") {
                    // The value shows the stored seconds as-is. The choices themselves come from
                    // `preloadOptions` in the state, not from a constant here.
                    TvListRow(
                        title = "提前缓冲",
                        detail = "起播前预加载的时长",
                        value = "${state.settings.preloadSeconds} 秒",
                        icon = AppIcons.timer,
                        onClick = { dialog = SettingsDialog.PRELOAD }
                    )
                }
                item(key = "disk-cache") {
                    // The value text is formatted by the same `tvFormatDiskCache` used for the
                    // picker options, so the row and the dialog show a limit the same way,
                    // including the 0 (off) limit.
                    TvListRow(
                        title = "磁盘缓存",
                        detail = "缓存看过的片段，0 表示关闭",
                        value = tvFormatDiskCache(state.settings.diskCacheLimitMb),
                        icon = AppIcons.storage,
                        onClick = { dialog = SettingsDialog.DISK_CACHE }
                    )
                }
                item(key = "background-play") {
                    TvToggleRow(
                        title = "后台播放",
                        checked = state.settings.backgroundPlay,
                        onCheckedChange = { model.setBackgroundPlay(it) },
                        detail = "切到后台后继续播放声音"
                    )
                }
                // ── 网络 ──
                item(key = "label-network") { TvGroupLabel("网络") }
                item(key = "wifi-play") {
                    TvToggleRow(
                        title = "仅 Wi-Fi 播放",
                        checked = state.settings.wifiOnlyPlay,
                        onCheckedChange = { model.setWifiOnlyPlay(it) },
                        detail = "移动网络下不发起在线播放"
                    )
                }
                item(key = "wifi-download") {
                    TvToggleRow(
                        title = "仅 Wi-Fi 下载",
                        checked = state.settings.wifiOnlyDownload,
                        onCheckedChange = { model.setWifiOnlyDownload(it) },
                        detail = "移动网络下不下载影片"
                    )
                }
                // ── 显示 ──
                item(key = "label-display") { TvGroupLabel("显示") }
                item(key = "douban-score") {
                    TvToggleRow(
                        title = "显示豆瓣评分",
                        checked = state.settings.showDoubanScore,
                        onCheckedChange = { model.setShowDoubanScore(it) },
                        detail = "在海报与详情里展示评分角标"
                    )
                }
                // ── 应用 ──
                item(key = "label-app") { TvGroupLabel("应用") }
                item(key = "check-update") {
                    // This row skips both the model and the dialog state and calls the container's
                    // update component directly; it has no value text.
                    TvListRow(
                        title = "检查更新",
                        detail = "从更新服务器获取最新版本",
                        icon = AppIcons.update,
                        onClick = { container.update.checkManually() }
                    )
                }
                item(key = "clear-cache") {
                    // While `cacheCalculating` is true the size is replaced by a placeholder, so a
                    // half-computed byte count is never shown.
                    TvListRow(
                        title = "清理缓存",
                        detail = "清图片与播放缓存，不影响已下载文件",
                        value = if (state.cacheCalculating) "计算中…" else tvFormatBytes(state.cacheBytes),
                        icon = AppIcons.cache,
                        onClick = { dialog = SettingsDialog.CLEAR_CACHE }
                    )
                }
                item(key = "version") { TvInfoRow("当前版本", "v${state.versionName}") }
                item(key = "about") {
                    TvListRow(
                        title = "关于",
                        detail = "版本说明与版权声明",
                        value = "幕间 TV",
                        icon = AppIcons.info,
                        onClick = { dialog = SettingsDialog.ABOUT }
                    )
                }
                item(key = "account") {
                    TvListRow(
                        title = "账号",
                        detail = "登录后可同步观看历史与收藏",
                        value = state.account.displayName.ifBlank { "未登录" },
                        icon = AppIcons.person,
                        onClick = onOpenAccount
                    )
                }
                // An empty item has no height, but `spacedBy(8.dp)` still puts a gap before it,
                // adding 8 dp after the account row on top of the 20 dp bottom padding.
                item(key = "footer") {}
            }

            // It is declared after the LazyColumn inside the same Box, so it draws over the list
            // at the bottom edge instead of taking layout space.
            TvToastBar(state.message, Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp))
        }
    }
    // ── 弹窗选择器 ─────────────────────────────────────────────
    when (dialog) {
        // Nothing is drawn when no picker is open.
        SettingsDialog.NONE -> Unit
        SettingsDialog.SPEED -> run {
            // The match uses exact float equality. A stored 1.25f preselects index 3, but a value
            // outside the list, such as 1.1f, gives -1, which becomes null, so no option is
            // highlighted.
            val current = state.settings.playSpeed
            TvOptionDialog(
                title = "默认倍速",
                options = TvSpeedOptions.map { tvFormatSpeed(it) },
                selectedIndex = TvSpeedOptions.indexOfFirst { it == current }.takeIf { it >= 0 },
                onSelect = { index ->
                    val v = TvSpeedOptions[index]
                    dialog = SettingsDialog.NONE
                    scope.launch { applyPlaySpeed(container, v) }
                },
                onDismiss = { dialog = SettingsDialog.NONE }
            )
        }
        SettingsDialog.PRELOAD -> run {
            // The option list is read from state on each composition. If the stored value is not
            // in it, `indexOf` gives -1 and nothing is preselected.
            val opts = state.settings.preloadOptions
            TvOptionDialog(
                title = "提前缓冲（秒）",
                options = opts.map { "$it 秒" },
                selectedIndex = opts.indexOf(state.settings.preloadSeconds).takeIf { it >= 0 },
                onSelect = { index ->
                    model.setPreloadSeconds(opts[index])
                    dialog = SettingsDialog.NONE
                },
                onDismiss = { dialog = SettingsDialog.NONE }
            )
        }
        SettingsDialog.DISK_CACHE -> run {
            // This works like the preload picker, but with `diskCacheOptions`. The labels use the
            // same formatter as the list row.
            val opts = state.settings.diskCacheOptions
            TvOptionDialog(
                title = "磁盘缓存容量",
                options = opts.map { tvFormatDiskCache(it) },
                selectedIndex = opts.indexOf(state.settings.diskCacheLimitMb).takeIf { it >= 0 },
                onSelect = { index ->
                    model.setDiskCacheLimit(opts[index])
                    dialog = SettingsDialog.NONE
                },
                onDismiss = { dialog = SettingsDialog.NONE }
            )
        }
        // The message shows a counting placeholder while the size is being computed. Confirm
        // closes the dialog before asking the model to clear; cancel only closes it.
        SettingsDialog.CLEAR_CACHE -> TvConfirmDialog(
            title = "清理缓存",
            message = "当前缓存约 ${if (state.cacheCalculating) "正在统计…" else tvFormatBytes(state.cacheBytes)}。清理后图片与播放缓存需要重新加载，已下载的影片不受影响。",
            confirmText = "清理",
            dismissText = "取消",
            onConfirm = {
                dialog = SettingsDialog.NONE
                model.clearCache()
            },
            onDismiss = { dialog = SettingsDialog.NONE }
        )
        // The version name comes from the model state, which is the same source the header
        // subtitle and version row use.
        SettingsDialog.ABOUT -> TvAboutDialog(
            versionName = state.versionName,
            onDismiss = { dialog = SettingsDialog.NONE }
        )
    }
}
