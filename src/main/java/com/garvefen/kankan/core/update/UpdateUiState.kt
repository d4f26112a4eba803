/*
 * Models each stage of an app update for the UI as one sealed state: idle, checking, up to date,
 * error, update available, downloading, ready to install and installing. The later stages carry
 * the same manifest, and the last two also carry the downloaded APK path.
 */
package com.garvefen.kankan.core.update

sealed interface UpdateUiState {
    data object Idle : UpdateUiState
    data object Checking : UpdateUiState
    data class Latest(val versionName: String) : UpdateUiState
    data class Error(
        val message: String,
        val manual: Boolean,
        val forced: Boolean = false,
        val needsInstallPermission: Boolean = false,
    ) : UpdateUiState

    data class Available(
        val manifest: UpdateManifest,
        val forced: Boolean,
    ) : UpdateUiState

    data class Downloading(
        val manifest: UpdateManifest,
        val downloadedBytes: Long,
        val totalBytes: Long,
    ) : UpdateUiState {
        /**
         * Fraction of bytes downloaded, clamped to 0..1; for example, 50 of 200 bytes gives 0.25,
         * and a total of zero or less yields 0 so the division never runs.
         */
        val progress: Float
            get() = if (totalBytes > 0L) {
                (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
            } else {
                0f
            }
    }

    data class ReadyToInstall(
        val manifest: UpdateManifest,
        val apkPath: String,
    ) : UpdateUiState

    data class Installing(
        val manifest: UpdateManifest,
        val apkPath: String,
    ) : UpdateUiState
}
