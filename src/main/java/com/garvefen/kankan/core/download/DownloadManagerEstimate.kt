package com.garvefen.kankan.core.download

import kotlinx.coroutines.CoroutineScope

/** Estimates a download; any failure yields an empty estimate. */
internal class DownloadManagerEstimate(
    private val request: DownloadRequest,
    private val manager: DownloadManager,
) : suspend (CoroutineScope) -> DownloadEstimate {

    override suspend fun invoke(scope: CoroutineScope): DownloadEstimate {
        return try {
            // Only HLS takes the HLS path; every other kind is estimated as progressive.
            if (request.kind == DownloadKind.HLS) {
                manager.estimateHls(request)
            } else {
                manager.estimateProgressive(request)
            }
        } catch (throwable: Throwable) {
            // Any throwable, cancellation included, yields an estimate with both fields null.
            DownloadEstimate()
        }
    }
}
