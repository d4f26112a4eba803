/*
 * Pure helpers for app updates: version comparisons decide whether an update exists or is forced,
 * and a cache check decides whether a downloaded APK, named by versionCode, can be installed
 * again.
 */
package com.garvefen.kankan.core.update

import java.io.File
import java.security.MessageDigest

/**
 * 更新逻辑的纯函数集合。
 */
object UpdateLogic {

    /** 按 versionCode 固定命名的 APK 文件名。 */
    fun apkFileName(versionCode: Int): String = "mujian-$versionCode.apk"

    /** 已是最新：远程版本号小于等于本地 → 无需更新。 */
    fun isLatest(manifestVersionCode: Int, currentVersionCode: Int): Boolean =
        !hasUpdate(manifestVersionCode, currentVersionCode)

    /** 判断已缓存的 APK 是否可直接安装：存在、非空、大小匹配，且 MD5 匹配（若清单提供了 MD5）。 */
    fun isCachedApkValid(file: File, expectedSize: Long, expectedMd5: String): Boolean {
        if (!file.isFile) return false
        val length = file.length()
        if (length <= 0) return false
        // An expected size of zero or less skips the size check.
        if (expectedSize > 0 && length != expectedSize) return false
        val want = expectedMd5.trim()
        // A blank MD5 accepts the file on existence and size alone.
        if (want.isEmpty()) return true
        // A read failure gives null, and null.equals(want) is false, so the cached file counts as
        // invalid.
        return runCatching { md5Of(file) }.getOrNull().equals(want, ignoreCase = true)
    }

    /** 计算文件 MD5（小写十六进制）。 */
    fun md5Of(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                // A return of -1 marks the end of the stream.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits (byte -1 gives "ff"), so the result has 32
        // characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** 远程版本号严格大于本地时才存在可用更新。 */
    fun hasUpdate(manifestVersionCode: Int, currentVersionCode: Int): Boolean =
        manifestVersionCode > currentVersionCode

    /** 强制更新：仅由 versionCode 大小决定（远程严格更大即强制）。 */
    fun shouldForce(manifestVersionCode: Int, currentVersionCode: Int): Boolean =
        manifestVersionCode > currentVersionCode
}
