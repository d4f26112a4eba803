package com.garvefen.kankan.core.update

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UpdateController.fetchManifestInBackground(): UpdateManifest {
    return withContext(Dispatchers.IO) { fetchManifest() }
}
