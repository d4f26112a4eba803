/*
 * Shows a TV-style update dialog for each non-idle update state and routes the user's choice back
 * through the callbacks passed in. TvUpdateDialog picks one private dialog per UpdateUiState case
 * and hands it a shared FocusRequester, which each dialog attaches to exactly one button, its main
 * action. Whether the dialog can be dismissed comes from state.forced for Available and Error, but
 * from the manifest's versionCode for Downloading, ReadyToInstall and Installing. Checking and
 * Latest can always be dismissed. Byte counts are shown through the updateSize helper, which uses
 * binary units.
 */
package com.garvefen.kankan.tv.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvefen.kankan.core.update.UpdateManifest
import com.garvefen.kankan.core.update.UpdateUiState
import com.garvefen.kankan.tv.ui.TvButton
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.TvDialogPanel
import com.garvefen.kankan.tv.ui.TvProgressBar
import kotlinx.coroutines.delay

/**
 * Entry point: nothing is drawn for Idle. For every other state, one dialog is drawn, and a
 * background effect keeps trying to move focus onto that dialog's main button.
 */
@Composable
fun TvUpdateDialog(
    state: UpdateUiState,
    onDismiss: () -> Unit,
    onUpdate: (UpdateManifest) -> Unit,
    onRetry: () -> Unit,
    onReinstall: () -> Unit,
    onOpenInstallPermission: () -> Unit,
) {
    if (state is UpdateUiState.Idle) return
    // A single requester is remembered for the whole composition and passed to whichever dialog is
    // showing. That dialog binds it to its main button, so the effect below always has one target.
    val primaryFocus = remember { FocusRequester() }

    // The key is the state's class, not the state itself. Progress updates inside Downloading
    // produce new state objects of the same class, so they do not restart the focus loop or pull
    // focus back to the button.
    LaunchedEffect(state::class) {
        // 每 100ms 尝试抓一次焦点，最多 24 次；请求成功（未抛异常）即停止。
        repeat(24) {
            delay(100)
            // requestFocus throws while the requester is not yet attached to a composed button,
            // and runCatching turns that into a failed attempt. After 24 failures, roughly 2.4
            // seconds, the effect ends without focus having been set.
            val focused = runCatching { primaryFocus.requestFocus() }.isSuccess
            if (focused) return@LaunchedEffect
        }
    }

    when (state) {
        // Idle never gets here because of the early return above; the branch only keeps the when
        // complete.
        UpdateUiState.Idle -> Unit
        UpdateUiState.Checking -> CheckingDialog(onDismiss, primaryFocus)
        is UpdateUiState.Available -> AvailableDialog(state, onDismiss, onUpdate, primaryFocus)
        is UpdateUiState.Downloading -> DownloadingDialog(state, onDismiss, primaryFocus)
        is UpdateUiState.ReadyToInstall -> ReadyToInstallDialog(state, onDismiss, onUpdate, onReinstall, primaryFocus)
        is UpdateUiState.Installing -> InstallingDialog(state, onDismiss, onReinstall, primaryFocus)
        is UpdateUiState.Latest -> LatestDialog(state, onDismiss, primaryFocus)
        is UpdateUiState.Error -> ErrorDialog(state, onDismiss, onRetry, onOpenInstallPermission, primaryFocus)
    }
}

/**
 * Shown while the check runs: a spinner and a single cancel button, which is also the focus
 * target.
 */
@Composable
private fun CheckingDialog(
    onDismiss: () -> Unit,
    focusRequester: FocusRequester,
) {
    TvDialogPanel(
        title = "检查更新",
        onDismiss = onDismiss,
        width = 720.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(
                modifier = Modifier.size(30.dp),
                color = TvColors.focus,
                strokeWidth = 3.dp,
            )
            Spacer(Modifier.width(18.dp))
            Text(
                text = "正在检查更新…",
                color = TvColors.textSecondary,
                fontSize = 17.sp,
            )
        }
        Spacer(Modifier.height(26.dp))
        Row {
            TvButton(text = "取消", onClick = onDismiss, focusRequester = focusRequester)
        }
    }
}

/**
 * Offers the new version with its size and release notes. When state.forced is true, the dismiss
 * callback is withheld and the 稍后 button is left out, so 立即更新 is the only action.
 */
@Composable
private fun AvailableDialog(
    state: UpdateUiState.Available,
    onDismiss: () -> Unit,
    onUpdate: (UpdateManifest) -> Unit,
    focusRequester: FocusRequester,
) {
    val manifest = state.manifest
    val forced = state.forced
    TvDialogPanel(
        title = "发现新版本 v${manifest.versionName}",
        onDismiss = if (forced) null else onDismiss,
        width = 740.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("当前 v2.0.2", color = TvColors.textSecondary, fontSize = 15.sp)
            Spacer(Modifier.width(12.dp))
            Text("→", color = TvColors.textTertiary, fontSize = 15.sp)
            Spacer(Modifier.width(12.dp))
            Text(
                text = "新版本 v${manifest.versionName}",
                color = TvColors.focus,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The weighted spacer takes up the free width, pushing the size label to the right
            // edge of the row.
            Spacer(Modifier.weight(1f))
            // A size of zero or less hides the label entirely instead of showing 未知大小.
            if (manifest.apkSize > 0L) {
                Text(manifest.apkSize.updateSize(), color = TvColors.textTertiary, fontSize = 15.sp)
            }
        }
        Spacer(Modifier.height(18.dp))
        Text("更新说明", color = TvColors.textTertiary, fontSize = 15.sp)
        Spacer(Modifier.height(8.dp))
        // Capping the height at 150dp and making the column scroll keeps long notes from pushing
        // the buttons out of the panel.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 150.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Empty notes fall back to one default line. Each note loses at most one leading "-",
            // then "•", then "·" (checked in that order) before "· " is added. For example, " -
            // 修复崩溃 " is trimmed to "- 修复崩溃", the "-" is removed, and the trimmed result becomes "·
            // 修复崩溃".
            manifest.notesList.ifEmpty { listOf("本次更新包含问题修复与体验优化") }.forEach { note ->
                Text(
                    text = "· " + note.trim().removePrefix("-").removePrefix("•").removePrefix("·").trim(),
                    color = TvColors.textSecondary,
                    fontSize = 16.sp,
                    lineHeight = 24.sp,
                )
            }
        }
        if (forced) {
            Spacer(Modifier.height(18.dp))
            Text(
                text = "这是必须安装的更新：完成前无法关闭此窗口。",
                color = TvColors.gold,
                fontSize = 15.sp,
            )
        }
        Spacer(Modifier.height(28.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            TvButton(
                text = "立即更新",
                onClick = remember(onUpdate, manifest) { { onUpdate(manifest) } },
                primary = true,
                focusRequester = focusRequester,
            )
            if (!forced) {
                TvButton(text = "稍后", onClick = onDismiss)
            }
        }
    }
}

/**
 * Shows download progress. When the manifest counts as forced, the dismiss callback is withheld
 * and the background-download button is replaced by a disabled one.
 */
@Composable
private fun DownloadingDialog(
    state: UpdateUiState.Downloading,
    onDismiss: () -> Unit,
    focusRequester: FocusRequester,
) {
    // Here forcing is derived from the manifest, not read from a state flag the way Available does
    // it.
    val forced = isForcedByManifest(state.manifest)
    TvDialogPanel(
        title = "正在下载 v${state.manifest.versionName}",
        onDismiss = if (forced) null else onDismiss,
        width = 740.dp,
    ) {
        // Clamped only for the label. For example, progress 0.456 gives 45.6, which "%.0f%%"
        // prints as "46%".
        val percent = (state.progress * 100f).coerceIn(0f, 100f)
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weighted byte counter takes the remaining width, so the percentage stays at the
            // right end.
            Text(
                text = "${state.downloadedBytes.updateSize()} / ${state.totalBytes.updateSize()}",
                modifier = Modifier.weight(1f),
                color = TvColors.textSecondary,
                fontSize = 16.sp,
            )
            Text(
                text = "%.0f%%".format(percent),
                color = TvColors.focus,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(14.dp))
        // The bar receives state.progress as given, not the clamped percent.
        TvProgressBar(fraction = state.progress)
        Spacer(Modifier.height(16.dp))
        Text(
            text = "下载期间可以继续使用其它功能，安装包校验通过后会自动拉起系统安装器。",
            color = TvColors.textTertiary,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
        Spacer(Modifier.height(26.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            if (!forced) {
                TvButton(text = "后台下载", onClick = onDismiss, focusRequester = focusRequester)
            } else {
                // The disabled button still carries the focus requester, so the focus effect has
                // something to target while the download is forced.
                TvButton(
                    text = "下载中…",
                    onClick = {},
                    enabled = false,
                    focusRequester = focusRequester,
                )
            }
        }
    }
}

/**
 * Shown once the package is downloaded. 立即安装 calls onReinstall, while 重新下载 reuses the same
 * onUpdate callback as the Available dialog, passing the current manifest.
 */
@Composable
private fun ReadyToInstallDialog(
    state: UpdateUiState.ReadyToInstall,
    onDismiss: () -> Unit,
    onUpdate: (UpdateManifest) -> Unit,
    onReinstall: () -> Unit,
    focusRequester: FocusRequester,
) {
    val forced = isForcedByManifest(state.manifest)
    TvDialogPanel(
        title = "安装包已就绪",
        onDismiss = if (forced) null else onDismiss,
        width = 740.dp,
    ) {
        Text(
            text = "v${state.manifest.versionName} 已下载并校验完成，继续会打开系统安装器。",
            color = TvColors.textSecondary,
            fontSize = 17.sp,
            lineHeight = 25.sp,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = "如果没有看到系统安装界面，再点一次「立即安装」即可重新拉起。",
            color = TvColors.textTertiary,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(28.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            TvButton(
                text = "立即安装",
                onClick = onReinstall,
                primary = true,
                focusRequester = focusRequester,
            )
            TvButton(
                text = "重新下载",
                onClick = remember(onUpdate, state) { { onUpdate(state.manifest) } },
            )
            if (!forced) {
                TvButton(text = "稍后", onClick = onDismiss)
            }
        }
    }
}

/**
 * Shown while the system installer is expected to be open. 重新安装 calls onReinstall again and is the
 * focus target, and 关闭 appears only when the update is not forced.
 */
@Composable
private fun InstallingDialog(
    state: UpdateUiState.Installing,
    onDismiss: () -> Unit,
    onReinstall: () -> Unit,
    focusRequester: FocusRequester,
) {
    val forced = isForcedByManifest(state.manifest)
    TvDialogPanel(
        title = "正在安装 v${state.manifest.versionName}",
        onDismiss = if (forced) null else onDismiss,
        width = 740.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(
                modifier = Modifier.size(30.dp),
                color = TvColors.focus,
                strokeWidth = 3.dp,
            )
            Spacer(Modifier.width(18.dp))
            Text(
                text = "正在安装… 请在系统安装界面点「安装」，完成后回到幕间。",
                color = TvColors.textSecondary,
                fontSize = 17.sp,
            )
        }
        Spacer(Modifier.height(14.dp))
        Text(
            text = "系统安装器被取消或没有弹出时，点「重新安装」可以再拉起一次。",
            color = TvColors.textTertiary,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(28.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            TvButton(
                text = "重新安装",
                onClick = onReinstall,
                primary = true,
                focusRequester = focusRequester,
            )
            if (!forced) {
                TvButton(text = "关闭", onClick = onDismiss)
            }
        }
    }
}

/**
 * Reports that no update is needed, using the version name carried by the state. 好的 dismisses the
 * dialog and takes focus.
 */
@Composable
private fun LatestDialog(
    state: UpdateUiState.Latest,
    onDismiss: () -> Unit,
    focusRequester: FocusRequester,
) {
    TvDialogPanel(
        title = "检查更新",
        onDismiss = onDismiss,
        width = 720.dp,
    ) {
        Text(
            text = "已是最新版本 v${state.versionName}",
            color = TvColors.textSecondary,
            fontSize = 18.sp,
        )
        Spacer(Modifier.height(26.dp))
        Row {
            TvButton(text = "好的", onClick = onDismiss, primary = true, focusRequester = focusRequester)
        }
    }
}

/**
 * Shows the error message. Dismissal follows state.forced, and the button set depends on whether
 * install permission is missing.
 */
@Composable
private fun ErrorDialog(
    state: UpdateUiState.Error,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onOpenInstallPermission: () -> Unit,
    focusRequester: FocusRequester,
) {
    TvDialogPanel(
        title = "更新未完成",
        onDismiss = if (state.forced) null else onDismiss,
        width = 740.dp,
    ) {
        Text(
            text = state.message,
            color = TvColors.textPrimary,
            fontSize = 17.sp,
            lineHeight = 26.sp,
        )
        if (state.needsInstallPermission) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = "在系统设置中允许「安装未知应用」后返回，会自动继续安装；没有自动继续就点「重试」。",
                color = TvColors.textTertiary,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
        }
        Spacer(Modifier.height(28.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // When permission is missing, 去授权 becomes the primary, focused button and 重试 is
            // secondary. Otherwise 重试 takes both roles.
            if (state.needsInstallPermission) {
                TvButton(
                    text = "去授权",
                    onClick = onOpenInstallPermission,
                    primary = true,
                    focusRequester = focusRequester,
                )
                TvButton(text = "重试", onClick = onRetry)
            } else {
                TvButton(text = "重试", onClick = onRetry, primary = true, focusRequester = focusRequester)
            }
            if (!state.forced) {
                TvButton(text = "稍后", onClick = onDismiss)
            }
        }
    }
}

// 清单 versionCode 大于 22 时视为强制更新
private fun isForcedByManifest(manifest: UpdateManifest): Boolean =
    manifest.versionCode > 22

/**
 * Formats a byte count with 1024-based units. Values of zero or less give 未知大小. For example, 1536
 * stays under 1 MB and prints as "2 KB" (1.5 rounded by %.0f), while exactly 1048576 reaches the
 * MB branch and prints as "1.0 MB".
 */
private fun Long.updateSize(): String {
    if (this <= 0L) return "未知大小"
    val kb = 1024.0
    val mb = kb * 1024.0
    val gb = mb * 1024.0
    return when {
        // Each branch uses more decimals as the unit grows: none for KB, one for MB, two for GB.
        this < mb -> "%.0f KB".format(toDouble() / kb)
        this < gb -> "%.1f MB".format(toDouble() / mb)
        else -> "%.2f GB".format(toDouble() / gb)
    }
}
