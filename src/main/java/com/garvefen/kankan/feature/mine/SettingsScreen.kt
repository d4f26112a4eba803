/*
 * Builds the settings screen as a lazily scrolled list of titled card groups, each made of switch
 * rows and value rows. Every row reads from the view model's state flow and passes taps and switch
 * changes to a view model method. Which dialog is open is also held in that state: when a flag
 * such as diskCacheDialog is true, the matching dialog is composed after the list, its choices
 * call a setter, and dismissing it calls a close method. One-shot messages are shown as a Toast
 * and then handed back through consumeMessage. Small formatters turn theme modes and megabyte
 * limits into the labels shown in rows and dialogs.
 */
package com.garvefen.kankan.feature.mine

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvefen.kankan.core.domain.AccountRepository
import com.garvefen.kankan.core.domain.ThemeMode
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.feature.account.ChangePasswordDialog
import com.garvefen.kankan.ui.components.HDivider
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.IconGlyph
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk

// 设置中心：分组设置（播放 / 网络 / 显示 / 投屏 / 应用 / 账号），逻辑经由 [SettingsViewModel]。
@Composable
fun SettingsScreen(
    container: AppContainer,
    account: AccountRepository,
    onBack: () -> Unit,
    onOpenLogin: () -> Unit,
) {
    val context = LocalContext.current
    // The factory lambda only runs when the current ViewModelStoreOwner has no SettingsViewModel
    // yet. On later recompositions the existing instance is returned, and the container, account
    // and context captured here are not read again. The application context is passed so the view
    // model does not keep a reference to the Activity.
    val vm = viewModel<SettingsViewModel>(
        factory = viewModelFactory {
            initializer {
                SettingsViewModel(
                    settings = container.settings,
                    account = account,
                    appContext = context.applicationContext,
                    versionName = "2.0.2",
                    hive = container.hive,
                )
            }
        },
    )
    // Collection pauses while the lifecycle is below STARTED. Because of the by-delegate, every
    // read of state below sees the latest snapshot.
    val state by vm.state.collectAsStateWithLifecycle()

    // 瞬态提示：弹一次 Toast 后即消费。
    LaunchedEffect(state.message) {
        // The effect is keyed on the message value. The same text shows a second Toast only if
        // message first changes to some other value, since an unchanged key does not restart the
        // effect.
        state.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            vm.consumeMessage()
        }
    }

    // A shorthand for the settings snapshot used by the rows and the choice dialogs.
    val s = state.settings
    Column(Modifier.fillMaxSize().background(Xjk.surface)) {
        ScreenTopBar(title = "设置", onBack = onBack)
        // The stable item keys keep each group's identity when the account group swaps its rows
        // after login or logout.
        LazyColumn(Modifier.fillMaxSize()) {
            item(key = "play") { SettingsGroup("播放") {
                SettingSwitchRow("自动播放下一集", AppIcons.autoPlayNext, s.autoPlayNext, vm::setAutoPlayNext)
                RowDivider()
                SettingSwitchRow("记住每部剧的倍速", AppIcons.speed, s.rememberSpeedPerVideo, vm::setRememberSpeed)
                RowDivider()
                SettingSwitchRow("解析失败自动切换播放源", AppIcons.swapSource, s.autoSwitchSource, vm::setAutoSwitchSource)
                RowDivider()
                // For example, a limit of 2048 is shown as "2 GB" and a limit of 0 as "关闭"; see
                // formatDiskCache.
                SettingValueRow("磁盘缓存容量", AppIcons.storage, formatDiskCache(s.diskCacheLimitMb)) { vm.openDiskCacheDialog() }
                RowDivider()
                SettingValueRow("提前缓冲时长", AppIcons.timer, "${s.preloadSeconds} 秒") { vm.openPreloadDialog() }
                RowDivider()
                SettingSwitchRow("显示电量", AppIcons.battery, s.showBattery, vm::setShowBattery)
                RowDivider()
                SettingSwitchRow("显示时间", AppIcons.clock, s.showClock, vm::setShowClock)
                RowDivider()
                SettingSwitchRow(
                    "后台播放", AppIcons.volume, s.backgroundPlay, vm::setBackgroundPlay,
                    subtitle = "切到后台后继续播放声音；默认关闭",
                )
            } }
            item(key = "network") { SettingsGroup("网络") {
                SettingSwitchRow("仅 Wi-Fi 播放", AppIcons.wifi, s.wifiOnlyPlay, vm::setWifiOnlyPlay)
                RowDivider()
                SettingSwitchRow("仅 Wi-Fi 下载", AppIcons.downloadOutline, s.wifiOnlyDownload, vm::setWifiOnlyDownload)
            } }
            item(key = "display") { SettingsGroup("显示") {
                SettingValueRow("主题", AppIcons.palette, themeLabel(s.themeMode)) { vm.openThemeDialog() }
                RowDivider()
                SettingSwitchRow("显示豆瓣评分", AppIcons.star, s.showDoubanScore, vm::setShowDoubanScore)
            } }
            item(key = "cast") { SettingsGroup("投屏") {
                SettingSwitchRow("默认使用中转投屏", AppIcons.cast, s.castRelayDefault, vm::setCastRelayDefault)
            } }
            item(key = "app") { SettingsGroup("应用") {
                // This row calls container.update directly instead of going through the view
                // model, and it shows the current version name as its value.
                SettingValueRow("检查更新", AppIcons.update, state.versionName) { container.update.checkManually() }
                RowDivider()
                SettingValueRow(
                    title = "清理缓存",
                    glyph = AppIcons.cache,
                    value = if (state.cacheCalculating) "计算中…" else formatBytes(state.cacheBytes),
                    onClick = vm::clearCache,
                )
                RowDivider()
                // 数据源状态：点击后检测数据源，结果在弹窗中显示。
                SettingValueRow(
                    title = "数据源状态",
                    glyph = AppIcons.tabRanking,
                    value = when {
                        // Order matters here: while a check is running the progress text wins over
                        // any earlier summary. A null or blank summary yields null, so the row
                        // hides its value text but keeps the arrow and stays tappable.
                        state.sourceChecking -> "检测中…"
                        state.sourceSummary.isNullOrBlank() -> null
                        else -> state.sourceSummary
                    },
                    onClick = vm::openSourceDialog,
                )
            } }
            item(key = "account") { SettingsGroup("账号") {
                // The account group shows three rows when logged in and a single login row
                // otherwise.
                if (state.loggedIn) {
                    SettingValueRow("修改密码", AppIcons.lock, onClick = vm::openChangePasswordDialog)
                    RowDivider()
                    // 立即同步：手动触发一轮同步。
                    SettingValueRow(
                        title = "立即同步",
                        glyph = AppIcons.sync,
                        value = when {
                            // Syncing takes precedence. After that, any timestamp above 0 counts
                            // as a past sync and is shown as relative time, while 0 or less shows
                            // "未同步".
                            state.account.syncing -> "同步中…"
                            state.account.lastSyncAtMs > 0 -> relativeTime(state.account.lastSyncAtMs)
                            else -> "未同步"
                        },
                        onClick = vm::syncNow,
                    )
                    RowDivider()
                    // Logging out does not happen directly: requestLogout only raises the
                    // logoutDialog flag, and the confirmation dialog below does the rest.
                    SettingValueRow("退出登录", AppIcons.logout, onClick = vm::requestLogout,
                        textColor = Xjk.error,
                        iconColor = Xjk.error)
                } else {
                    SettingValueRow("登录 / 注册", AppIcons.login, "同步历史与收藏", onClick = onOpenLogin)
                }
            } }
            item(key = "footer") {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("幕间 v${state.versionName}", color = Xjk.textTertiary, fontSize = 12.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("仅供学习交流", color = Xjk.textTertiary, fontSize = 12.sp)
                }
            }
        }
    }

    if (state.diskCacheDialog) {
        // indexOf returns -1 when the current limit is not among the options. For example, options
        // [0, 512, 1024] with a limit of 256 give -1, which takeIf turns into null, so no row is
        // marked as selected.
        ChoiceDialog(
            "磁盘缓存容量",
            s.diskCacheOptions.map { mb -> ChoiceOption(formatDiskCache(mb), mb) { vm.setDiskCacheLimit(mb) } },
            s.diskCacheOptions.indexOf(s.diskCacheLimitMb).takeIf { it >= 0 },
            vm::closeDialogs,
        )
    }
    if (state.preloadDialog) {
        // Uses the same matching as the disk cache dialog. A preload value that is not in
        // preloadOptions leaves every row unmarked.
        ChoiceDialog(
            "提前缓冲时长",
            s.preloadOptions.map { sec -> ChoiceOption("$sec 秒", sec) { vm.setPreloadSeconds(sec) } },
            s.preloadOptions.indexOf(s.preloadSeconds).takeIf { it >= 0 },
            vm::closeDialogs,
        )
    }
    if (state.themeDialog) {
        val modes = ThemeMode.entries
        // No takeIf is needed here, because themeMode is always one of ThemeMode.entries, so the
        // index is never -1.
        ChoiceDialog(
            "主题",
            modes.map { mode -> ChoiceOption(themeLabel(mode), mode) { vm.setThemeMode(mode) } },
            modes.indexOf(s.themeMode),
            vm::closeDialogs,
        )
    }
    // 数据源状态结果弹窗。
    if (state.sourceDialog) {
        // The confirm button starts another check instead of closing the dialog. The body then
        // shows the checking text for as long as sourceChecking is true.
        AlertDialog(
            onDismissRequest = vm::closeSourceDialog,
            confirmButton = {
                TextButton(onClick = vm::refreshSource) { Text("重新检测") }
            },
            dismissButton = {
                TextButton(onClick = vm::closeSourceDialog) { Text("关闭") }
            },
            title = { Text("数据源状态") },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    if (state.sourceChecking) {
                        Text("正在检测接口能力…", color = Xjk.textSecondary, fontSize = 13.sp)
                    } else {
                        Text(
                            text = state.sourceDetail?.takeIf { it.isNotBlank() } ?: "还没有探测结果",
                            color = Xjk.textSecondary, fontSize = 13.sp, lineHeight = 20.sp,
                        )
                    }
                }
            },
            containerColor = Xjk.bg,
        )
    }
    if (state.changePasswordDialog) {
        // The dialog receives the repository directly. It reports cancellation and success through
        // two separate view model callbacks.
        ChangePasswordDialog(account, vm::closeChangePasswordDialog, vm::changePasswordDone)
    }
    if (state.logoutDialog) {
        // Only confirmLogout goes ahead. Dismissing the dialog or pressing cancel both call
        // cancelLogout.
        AlertDialog(
            onDismissRequest = vm::cancelLogout,
            confirmButton = { TextButton(vm::confirmLogout) { Text("退出") } },
            dismissButton = { TextButton(vm::cancelLogout) { Text("取消") } },
            title = { Text("退出登录") },
            text = { Text("确定要退出当前账号吗？") },
            containerColor = Xjk.bg,
        )
    }
}

// ─── 行积木 ───

@Composable
private fun SettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The group title sits outside the card. The modifier order matters: padding, then clip, then
    // background. This insets the card by 16dp and paints its background only inside the rounded
    // shape.
    Column(Modifier.fillMaxWidth()) {
        Text(
            text = title, color = Xjk.textTertiary, fontSize = 13.sp,
            modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 8.dp),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Xjk.bg),
        ) { content() }
    }
}

/**
 * The 54dp start inset equals 16dp row padding plus the 22dp icon plus the 16dp spacer, so the
 * divider lines up with the row titles rather than the icons.
 */
@Composable
private fun RowDivider() =
    HDivider(modifier = Modifier.padding(start = 54.dp, end = 16.dp))

@Composable
private fun SettingSwitchRow(title: String, icon: IconGlyph, value: Boolean, onChanged: (Boolean) -> Unit, subtitle: String? = null) {
    // Tapping anywhere on the row calls onChanged(!value), the same callback the Switch uses, so a
    // tap on the row and a flip of the switch both produce the same new value.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable { onChanged(!value) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        XjkIcon(icon, contentDescription = null, tint = Xjk.textSecondary, size = 22.dp)
        Spacer(Modifier.width(16.dp))
        // 可选副标题显示在标题下方。
        Column(Modifier.weight(1f)) {
            Text(title, color = Xjk.textPrimary, fontSize = 15.sp)
            if (subtitle != null) {
                Spacer(Modifier.height(2.dp))
                Text(subtitle, color = Xjk.textTertiary, fontSize = 11.sp, lineHeight = 15.sp)
            }
        }
        Switch(
            checked = value,
            onCheckedChange = onChanged,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = Xjk.brand,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = Xjk.surfaceAlt,
            ),
        )
    }
}

/**
 * onClick has no default and is nullable. Passing null makes the row not clickable and also hides
 * the forward arrow. The value text is capped at 168dp on one line and ends with an ellipsis when
 * it is too long.
 */
@Composable
private fun SettingValueRow(
    title: String,
    glyph: IconGlyph,
    value: String? = null,
    textColor: Color = Xjk.textPrimary,
    iconColor: Color = Xjk.textSecondary,
    onClick: (() -> Unit)?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        XjkIcon(glyph, contentDescription = null, tint = iconColor, size = 22.dp)
        Spacer(Modifier.width(16.dp))
        Text(title, modifier = Modifier.weight(1f), color = textColor, fontSize = 15.sp)
        if (value != null) {
            Text(
                value,
                modifier = Modifier.widthIn(max = 168.dp),
                color = Xjk.textSecondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (onClick != null) {
            Spacer(Modifier.width(2.dp))
            XjkIcon(AppIcons.forward, contentDescription = null, tint = Xjk.textSecondary, size = 18.dp)
        }
    }
}

/**
 * Tapping an option only runs its onSelect. The dialog itself closes only through onDismiss, from
 * the close button or from an outside dismiss. A null selectedIndex never equals any index, so no
 * row is highlighted.
 */
@Composable
private fun <T> ChoiceDialog(
    title: String,
    options: List<ChoiceOption<T>>,
    selectedIndex: Int?,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("关闭") } },
        title = { Text(title, color = Xjk.textPrimary) },
        text = {
            Column {
                options.forEachIndexed { index, opt ->
                    val selected = index == selectedIndex
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { opt.onSelect() }
                            .padding(horizontal = 8.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(opt.label, modifier = Modifier.weight(1f),
                            color = if (selected) Xjk.brand else Xjk.textPrimary, fontSize = 15.sp)
                        if (selected) {
                            XjkIcon(AppIcons.check, contentDescription = "当前选择", tint = Xjk.brand, size = 18.dp)
                        }
                    }
                }
            }
        },
        containerColor = Xjk.bg,
    )
}

/**
 * The when is exhaustive over ThemeMode, so adding a new entry will not compile until it gets a
 * label here.
 */
private fun themeLabel(mode: ThemeMode): String = when (mode) {
    ThemeMode.LIGHT -> "浅色"
    ThemeMode.DARK -> "深色"
    ThemeMode.SYSTEM -> "跟随系统"
}

/**
 * A limit of 0 or below shows as off. GB values use integer division, so 1536 becomes "1 GB" and
 * 2048 becomes "2 GB", while 512 stays "512 MB".
 */
private fun formatDiskCache(mb: Int): String = when {
    mb <= 0 -> "关闭"
    mb >= 1024 -> "${mb / 1024} GB"
    else -> "$mb MB"
}
