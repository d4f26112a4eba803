package com.garvefen.kankan.feature.player

import com.garvefen.kankan.core.download.DownloadStatus
import com.garvefen.kankan.core.download.DownloadTask
import com.garvefen.kankan.core.download.LocalPlaybackSpec

internal fun PlayerViewModel.playableFor(
    task: DownloadTask,
    spec: LocalPlaybackSpec,
): List<Pair<DownloadTask, LocalPlaybackSpec>> =
    container.downloads.tasks.value.asSequence()
        .filter { it.vodId == task.vodId && it.status != DownloadStatus.CANCELED }
        .filter { task.sourceKey.isBlank() || it.sourceKey.isBlank() || it.sourceKey == task.sourceKey }
        .mapNotNull { candidate -> container.downloads.localPlaybackForTask(candidate.id)?.let { candidate to it } }
        .distinctBy { (candidate, _) -> candidate.episodeIndex }
        .sortedWith(EpisodeIndexComparator())
        .toList()
        .ifEmpty { listOf(task to spec) }
