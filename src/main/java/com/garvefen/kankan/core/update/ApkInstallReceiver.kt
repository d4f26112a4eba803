/*
 * Receives the status broadcast sent back by the system package installer and forwards it to
 * UpdateInstallBus. When the installer needs user confirmation, it first starts the confirmation
 * intent the system supplied. If that intent is missing or fails to start, it retries with the APK
 * path carried in EXTRA_APK_PATH through ApkInstallLauncher.launchFromPath. Only if both fail does
 * it publish a failure marked as needing install permission. In every other case, the original
 * status and message are published.
 */
package com.garvefen.kankan.core.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import androidx.core.content.IntentCompat

/**
 * 系统安装器状态回传接收器。
 *
 * - 安装状态转给 [UpdateInstallBus]。
 * - STATUS_PENDING_USER_ACTION 时先尝试拉起系统返回的确认页，拉不起来再用 [ApkInstallLauncher] 按 apk 路径兜底。
 */
class ApkInstallReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "ApkInstallReceiver"
        /** 携带已下载 apk 路径的 extra key，STATUS_PENDING_USER_ACTION 时用于兜底安装。 */
        const val EXTRA_APK_PATH = "com.garvefen.kankan.core.update.extra.APK_PATH"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no status extra is treated as STATUS_FAILURE, so it is reported rather
        // than silently dropped.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        // An absent path becomes empty, and launchFromPath then returns false at once.
        val apkPath = intent.getStringExtra(EXTRA_APK_PATH).orEmpty()

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // 系统经 EXTRA_INTENT 递回确认页；为空或拉不起来时改走 [ApkInstallLauncher] 兜底。
            val confirmIntent = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
            val launched = if (confirmIntent == null) {
                Log.w(TAG, "系统要求用户确认安装，但没有返回 EXTRA_INTENT")
                false
            } else {
                runCatching {
                    // The receiver's context is not an Activity, so a new task is required.
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(confirmIntent)
                }.onFailure { Log.w(TAG, "拉起系统安装确认页失败", it) }
                    .isSuccess
            }
            if (!launched) {
                Log.w(TAG, "系统要求用户确认安装，但 EXTRA_INTENT 为空或拉不起来，改用 apk 路径兜底")
                val fallback = ApkInstallLauncher.launchFromPath(context, apkPath)
                if (!fallback) {
                    // 两条路都没用上：把错误态回传出去。
                    UpdateInstallBus.publish(
                        PackageInstaller.STATUS_FAILURE,
                        "系统没有弹出安装确认页，也拉不起系统安装器：请在「系统设置 → 应用 → 安装未知应用」中允许本应用后重试，或手动安装已下载的安装包",
                        needsInstallPermission = true,
                    )
                    // Returning here stops the original pending status from also being published
                    // after the failure event.
                    return
                }
            }
        }
        // This runs for every other status, and for pending confirmation once either launch
        // succeeded. The message may be empty.
        UpdateInstallBus.publish(status, message)
    }
}
