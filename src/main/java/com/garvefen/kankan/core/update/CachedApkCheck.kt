package com.garvefen.kankan.core.update

import java.io.File

internal suspend fun cachedApkValid(file: File, manifest: UpdateManifest): Boolean {
    return UpdateLogic.isCachedApkValid(
        file = file,
        expectedSize = manifest.apkSize,
        expectedMd5 = manifest.apkMd5
    )
}
