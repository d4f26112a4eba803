package com.garvefen.kankan.core.update

import android.util.Log

internal suspend fun UpdateController.checkUpdate(manual: Boolean) {
    try {
        val manifest = fetchManifestInBackground()
        val wasManualPending = manualPending
        val showErrorForManual = manual || wasManualPending
        manualPending = false
        val remoteVersionCode = manifest.versionCode
        val hasUpdate = UpdateLogic.hasUpdate(remoteVersionCode, currentVersionCode)
        val force = UpdateLogic.shouldForce(remoteVersionCode, currentVersionCode)
        if (hasUpdate) {
            if (manifest.apkUrl.isBlank()) {
                _state.value = if (showErrorForManual) {
                    UpdateUiState.Error(
                        message = "更新清单缺少安装包地址，请联系维护者",
                        manual = true,
                        forced = true
                    )
                } else {
                    UpdateUiState.Idle
                }
            } else {
                lastAvailable = manifest
                _state.value = UpdateUiState.Available(manifest = manifest, forced = force)
            }
        } else if (showErrorForManual) {
            _state.value = UpdateUiState.Latest(currentVersionName = currentVersionName)
        } else {
            _state.value = UpdateUiState.Idle
        }
    } catch (t: Throwable) {
        Log.w("UpdateController", "检查更新失败", t)
        val wasManualPending = manualPending
        manualPending = false
        _state.value = if (manual || wasManualPending) {
            UpdateUiState.Error(
                message = readableMessage(t, "检查更新失败，请检查网络后重试"),
                manual = true,
                forced = pendingForced()
            )
        } else {
            UpdateUiState.Idle
        }
    } finally {
        checking = false
    }
}
