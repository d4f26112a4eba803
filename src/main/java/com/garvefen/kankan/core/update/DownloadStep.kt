package com.garvefen.kankan.core.update

import java.io.File

internal suspend fun UpdateController.downloadStep(
    manifest: UpdateManifest,
    part: File,
    file: File
) {
    download(manifest, part, file)
}
