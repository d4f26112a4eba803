/*
 * Turns a downloaded APK file into a FileProvider content Uri and opens the system installer
 * screen with plain intents rather than a PackageInstaller session. launchFromPath checks the
 * file, gets a Uri from contentUri, then hands it to launchTraditional, which tries
 * ACTION_INSTALL_PACKAGE and then ACTION_VIEW. It stops at the first startActivity that does not
 * throw. Every step returns null or false instead of throwing, so callers only need to check the
 * result.
 */
package com.garvefen.kankan.core.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

/**
 * 系统安装工具：直接 startActivity 标准安装 Intent
 * （ACTION_INSTALL_PACKAGE / VIEW + 安装包 mime），不走 PackageInstaller.Session。
 */
object ApkInstallLauncher {

    private const val TAG = "ApkInstallLauncher"
    const val APK_MIME = "application/vnd.android.package-archive"
    /**
     * The authority is the package name plus this suffix, so package "a.b" gives
     * "a.b.fileprovider". If that doesn't match a declared provider, getUriForFile throws and
     * contentUri returns null.
     */
    private const val AUTHORITY_SUFFIX = ".fileprovider"

    /** 通过 FileProvider 生成安装包的 content Uri；失败时返回 null。 */
    fun contentUri(context: Context, file: File): Uri? = runCatching {
        FileProvider.getUriForFile(context, context.packageName + AUTHORITY_SUFFIX, file)
    }.onFailure {
        Log.w(TAG, "生成安装包 Uri 失败：${file.absolutePath}", it)
    }.getOrNull()

    /**
     * 直接拉起系统安装界面，依次尝试 INSTALL_PACKAGE 与 VIEW。
     * @return true = 某个入口拉起成功；false = 所有入口都拉不起来。
     */
    fun launchTraditional(context: Context, uri: Uri): Boolean {
        val actions = listOf(Intent.ACTION_INSTALL_PACKAGE, Intent.ACTION_VIEW)
        for (action in actions) {
            val intent = Intent(action).apply {
                setDataAndType(uri, APK_MIME)
                // The installer runs in another app, so it needs a read grant on this content Uri.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Needed because the context may be a non-Activity context, such as a receiver's.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val r = runCatching { context.startActivity(intent) }
            r.onFailure { Log.w(TAG, "传统安装入口拉不起来：$action", it) }
            if (r.isSuccess) return true
        }
        return false
    }

    /** 从本地 apk 路径兜底拉起系统安装界面。 */
    fun launchFromPath(context: Context, apkPath: String): Boolean {
        if (apkPath.isBlank()) return false
        val apk = File(apkPath)
        // A missing path, a directory or a zero-length file is rejected before any Uri is built.
        if (!apk.isFile || apk.length() <= 0L) {
            Log.w(TAG, "兜底安装失败：安装包不存在（$apkPath）")
            return false
        }
        val uri = contentUri(context, apk) ?: return false
        return launchTraditional(context, uri)
    }
}
