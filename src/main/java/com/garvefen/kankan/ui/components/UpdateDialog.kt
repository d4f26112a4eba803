/*
 * Shows the app-update flow as one modal dialog, chosen by the current UpdateUiState: checking, up
 * to date, update available, downloading, ready to install, installing, or error. UpdateDialog is
 * the entry point and passes the caller's callbacks down to a private dialog for each stage. It
 * wraps onExit so that, after onExit runs, the hosting Activity's task is finished through
 * findActivity. The available, download, install and error dialogs each work out whether the
 * update is mandatory, from the state's forced flag or from isMandatory on the manifest. When it
 * is, they ignore dismiss requests, block back presses and outside taps with lockedProperties, and
 * replace the dismiss button with an exit button.
 */
package com.garvefen.kankan.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.garvefen.kankan.core.update.UpdateLogic
import com.garvefen.kankan.core.update.UpdateManifest
import com.garvefen.kankan.core.update.UpdateUiState
import com.garvefen.kankan.ui.theme.Xjk

@Composable
fun UpdateDialog(
    state: UpdateUiState,
    onDismiss: () -> Unit,
    onUpdate: (UpdateManifest) -> Unit,
    onRetry: () -> Unit,
    onInstall: () -> Unit = {},
    onExit: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
) {
    // The Activity is found from the current composition's context, so the exit lambda below can
    // close the screen that actually shows the dialog.
    val context = LocalContext.current
    // The lambda is keyed on context and onExit, so child dialogs get the same instance across
    // recompositions until one of those changes. finishAffinity finishes this Activity and the
    // ones below it in the task that share its affinity. If no Activity is found, only onExit
    // runs.
    val onExitAndFinish = remember<() -> Unit>(context, onExit) {
        {
            onExit()
            findActivity(context)?.finishAffinity()
        }
    }
    when (state) {
        // Idle draws nothing, so hiding the dialog is done by moving the state back to Idle.
        UpdateUiState.Idle -> Unit
        // Checking has no buttons, an empty dismiss callback and locked properties, so the user
        // cannot close it. It goes away only when the state changes.
        UpdateUiState.Checking -> AlertDialog(
            onDismissRequest = {},
            title = { Text("正在检查更新") },
            text = { Text("请稍候，正在连接服务器。") },
            confirmButton = {},
            containerColor = Xjk.bg,
            properties = lockedProperties(),
        )
        is UpdateUiState.Latest -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("已是最新版本") },
            text = {
                Text(
                    "当前已是最新版本 v${state.versionName}。",
                    color = Xjk.textSecondary,
                    fontSize = 14.sp,
                )
            },
            confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
            containerColor = Xjk.bg,
        )
        is UpdateUiState.Available -> UpdateAvailableDialog(
            manifest = state.manifest,
            forced = state.forced,
            onDismiss = onDismiss,
            onUpdate = onUpdate,
            onExit = onExitAndFinish,
        )
        is UpdateUiState.Downloading -> DownloadingDialog(state)
        is UpdateUiState.ReadyToInstall -> ReadyToInstallDialog(
            manifest = state.manifest,
            onInstall = onInstall,
            onDismiss = onDismiss,
            onExit = onExitAndFinish,
        )
        is UpdateUiState.Installing -> InstallingDialog(
            manifest = state.manifest,
            onInstall = onInstall,
            onDismiss = onDismiss,
            onExit = onExitAndFinish,
        )
        is UpdateUiState.Error -> UpdateErrorDialog(
            state = state,
            onRetry = onRetry,
            onDismiss = onDismiss,
            onExit = onExitAndFinish,
            onOpenSettings = onOpenSettings,
        )
    }
}

/**
 * The forced flag comes from the Available state rather than from isMandatory, so this dialog
 * trusts the caller's decision. The confirm button sends the displayed manifest back through
 * onUpdate.
 */
@Composable
private fun UpdateAvailableDialog(
    manifest: UpdateManifest,
    forced: Boolean,
    onDismiss: () -> Unit,
    onUpdate: (UpdateManifest) -> Unit,
    onExit: () -> Unit,
) {
    // Dismiss requests are ignored when forced. The lambda is remembered on forced and onDismiss,
    // so it stays stable between recompositions.
    AlertDialog(
        onDismissRequest = remember(forced, onDismiss) {
            { if (!forced) onDismiss() }
        },
        icon = { Icon(Icons.Default.Info, contentDescription = null, tint = Xjk.brand) },
        title = {
            Text(
                text = "发现新版本 v${manifest.versionName.ifBlank { manifest.versionCode.toString() }}",
                color = Xjk.textPrimary,
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The blank check is made on releaseNotes, but the lines shown come from
                // notesList, with each entry as its own Text and a 4dp gap. The Column is capped
                // at 320dp and scrolls, so long notes cannot push the buttons off screen.
                if (manifest.releaseNotes.isNotBlank()) {
                    for (line in manifest.notesList) {
                        Text(
                            line,
                            modifier = Modifier.padding(bottom = 4.dp),
                            color = Xjk.textSecondary,
                            fontSize = 13.sp,
                            lineHeight = 20.sp,
                        )
                    }
                } else {
                    // Fallback message used when the release notes are blank.
                    Text(
                        "本次更新包含体验优化与问题修复。",
                        color = Xjk.textSecondary,
                        fontSize = 13.sp,
                    )
                }
                // The size line is left out for zero or negative sizes instead of showing
                // formatBytes's unknown-size label.
                if (manifest.apkSize > 0L) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "安装包 ${formatBytes(manifest.apkSize)}",
                        color = Xjk.textTertiary,
                        fontSize = 12.sp,
                    )
                }
                // The mandatory warning appears only on forced updates, matching the locked
                // properties and the exit button below.
                if (forced) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "此版本为必须更新，完成后才能继续使用。",
                        color = Xjk.error,
                        fontSize = 12.sp,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = remember(onUpdate, manifest) { { onUpdate(manifest) } }) { Text("立即更新") }
        },
        dismissButton = {
            if (forced) {
                // For forced updates, onExit here is the wrapped exit that also finishes the
                // Activity. This is the only way out besides updating.
                TextButton(onClick = onExit) { Text("退出应用") }
            } else {
                // For optional updates, "later" just calls onDismiss and leaves the app running.
                TextButton(onClick = onDismiss) { Text("稍后再说") }
            }
        },
        containerColor = Xjk.bg,
        properties = if (forced) lockedProperties() else DialogProperties(),
    )
}

/**
 * The dialog has no buttons and an empty dismiss callback. So even when it is not mandatory and
 * uses default properties, back presses and outside taps call a no-op and leave it open.
 */
@Composable
private fun DownloadingDialog(downloading: UpdateUiState.Downloading) {
    AlertDialog(
        onDismissRequest = {},
        title = {},
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // progress is treated as a 0..1 fraction and truncated after scaling. For example,
                // 0.457 gives 45%. A blank versionName falls back to versionCode, so an empty name
                // with code 23 shows "v23".
                Text(
                    text = "v${downloading.manifest.versionName.ifBlank { downloading.manifest.versionCode.toString() }} · ${(downloading.progress * 100).toInt()}%",
                    color = Xjk.textSecondary,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(10.dp))
                // The outer Box is the track: full width, 6dp tall, with a 3dp corner radius so
                // its ends are fully rounded.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Xjk.surfaceAlt),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The inner bar fills the progress fraction of the track's width. For example,
                    // 0.5 fills half of it, and it uses the same rounded shape.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(downloading.progress)
                            .height(6.dp)
                            .background(Xjk.brand, RoundedCornerShape(3.dp)),
                    )
                }
                Spacer(Modifier.height(8.dp))
                // If totalBytes is zero or negative, the right side shows the unknown-size label
                // from formatBytes. The text is kept to one ellipsized line.
                Text(
                    text = "${formatBytes(downloading.downloadedBytes)} / ${formatBytes(downloading.totalBytes)}",
                    color = Xjk.textTertiary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        },
        confirmButton = {},
        containerColor = Xjk.bg,
        properties = if (isMandatory(downloading.manifest)) lockedProperties() else DialogProperties(),
    )
}

/**
 * Mandatory status here comes from isMandatory on the manifest, not from a state flag. The confirm
 * button calls onInstall again so the system installer can be reopened.
 */
@Composable
private fun ReadyToInstallDialog(
    manifest: UpdateManifest,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
    onExit: () -> Unit,
) {
    // Computed once per composition, then used for the dismiss guard, the warning, the button
    // choice and the properties.
    val mandatory = isMandatory(manifest)
    AlertDialog(
        onDismissRequest = remember(onDismiss, mandatory) { { if (!mandatory) onDismiss() } },
        icon = { Icon(Icons.Default.CheckCircle, contentDescription = null, tint = Xjk.brand) },
        title = { Text("下载完成") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 260.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The version label uses the same blank-name fallback to versionCode as the other
                // dialogs.
                Text(
                    "v${manifest.versionName.ifBlank { manifest.versionCode.toString() }} 已下载并校验完成。" +
                        "如果刚才取消了系统安装，可以点「重新安装」再打开一次。",
                    color = Xjk.textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
                // Warning shown only when mandatory, as in the other stage dialogs.
                if (mandatory) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "此版本为必须更新，完成后才能继续使用。",
                        color = Xjk.error,
                        fontSize = 12.sp,
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onInstall) { Text("重新安装") } },
        dismissButton = {
            if (mandatory) {
                // A mandatory install offers only reinstall or exit. Exit finishes the Activity.
                TextButton(onClick = onExit) { Text("退出应用") }
            } else {
                // "Install later" dismisses without installing.
                TextButton(onClick = onDismiss) { Text("稍后安装") }
            }
        },
        containerColor = Xjk.bg,
        properties = if (mandatory) lockedProperties() else DialogProperties(),
    )
}

/**
 * This dialog has the same structure as ReadyToInstallDialog, with different wording and a 240dp
 * height cap. Both call onInstall to retry the system install.
 */
@Composable
private fun InstallingDialog(
    manifest: UpdateManifest,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
    onExit: () -> Unit,
) {
    // Mandatory status is again taken from isMandatory on the manifest.
    val mandatory = isMandatory(manifest)
    AlertDialog(
        onDismissRequest = remember(onDismiss, mandatory) { { if (!mandatory) onDismiss() } },
        title = { Text("继续完成安装") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 240.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The message points the user to the unknown-apps install permission before
                // retrying.
                Text(
                    "已经打开系统安装界面。\n如果没有反应，请先允许「安装未知应用」，再点「重新安装」。",
                    color = Xjk.textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
                // Mandatory warning line.
                if (mandatory) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "此版本为必须更新，完成后才能继续使用。",
                        color = Xjk.error,
                        fontSize = 12.sp,
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onInstall) { Text("重新安装") } },
        dismissButton = {
            if (mandatory) {
                // Exit finishes the Activity through the wrapped callback.
                TextButton(onClick = onExit) { Text("退出应用") }
            } else {
                // Optional installs can be put off with onDismiss.
                TextButton(onClick = onDismiss) { Text("稍后处理") }
            }
        },
        containerColor = Xjk.bg,
        properties = if (mandatory) lockedProperties() else DialogProperties(),
    )
}

/**
 * Mandatory status comes from the error state's forced flag. It selects the title text, the
 * warning, the exit or close button and the locked properties. The confirm button always calls
 * onRetry.
 */
@Composable
private fun UpdateErrorDialog(
    state: UpdateUiState.Error,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    onExit: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Unlike the install dialogs, isMandatory is not consulted here.
    val mandatory = state.forced
    AlertDialog(
        onDismissRequest = remember(onDismiss, mandatory) { { if (!mandatory) onDismiss() } },
        icon = { Icon(Icons.Default.Warning, contentDescription = null, tint = Xjk.error) },
        title = { Text(text = if (mandatory) "更新未完成" else "检查更新失败", color = Xjk.textPrimary) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 300.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The error text is shown exactly as the state supplies it.
                Text(
                    text = state.message,
                    color = Xjk.textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
                // Mandatory warning line.
                if (mandatory) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "此版本为必须更新，完成后才能继续使用。",
                        color = Xjk.error,
                        fontSize = 12.sp,
                    )
                }
                // The settings button appears only when the state reports that install permission
                // is missing. Its horizontal padding is zero so it lines up with the text above.
                if (state.needsInstallPermission) {
                    Spacer(Modifier.height(4.dp))
                    TextButton(
                        onClick = onOpenSettings,
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                    ) {
                        // Tapping it calls onOpenSettings and does not close the dialog.
                        Text("开启安装权限")
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onRetry) { Text("重新检查") } },
        dismissButton = {
            if (mandatory) TextButton(onClick = onExit) { Text("退出应用") }
            else TextButton(onClick = onDismiss) { Text("关闭") }
        },
        containerColor = Xjk.bg,
        properties = if (mandatory) lockedProperties() else DialogProperties(),
    )
}

/**
 * Blocks back presses and outside taps, so only the dialog's own buttons or a state change can
 * remove it.
 */
private fun lockedProperties() = DialogProperties(
    dismissOnBackPress = false,
    dismissOnClickOutside = false,
)

// Compares the manifest's version code against the installed build's code (22).
private fun isMandatory(manifest: UpdateManifest): Boolean =
    UpdateLogic.shouldForce(manifest.versionCode, 22)

/**
 * Follows the ContextWrapper chain through baseContext until an Activity turns up. This is needed
 * because the composition context can be a wrapper around the Activity.
 */
private fun findActivity(context: Context): Activity? {
    var c = context
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    // Returns null once a context that is not a wrapper is reached without finding an Activity.
    return null
}

/**
 * Uses binary steps of 1024. For example, 1536 becomes "1.5 KB", 5242880 becomes "5.0 MB", and
 * 1073741824 becomes "1.00 GB".
 */
private fun formatBytes(bytes: Long): String = when {
    // Zero or negative counts show the unknown-size label.
    bytes <= 0L -> "未知大小"
    bytes < 1024 -> "$bytes B"
    // Values from 1024 to just under 1 MiB are divided by 1024.0 and shown with one decimal.
    bytes < 1024 * 1024 -> String.format("%.1f KB", bytes / 1024.0)
    // 1024 * 1024 * 1024 equals 1073741824, which is within Int range, so this comparison does not
    // overflow.
    bytes < 1024 * 1024 * 1024 -> String.format("%.1f MB", bytes / 1048576.0)
    else -> String.format("%.2f GB", bytes / 1073741824.0)
}
