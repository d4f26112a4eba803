/*
 * Per-task callback that starts selection with a single-element list holding only the given
 * download task's id.
 */
package com.garvefen.kankan.feature.download

import com.garvefen.kankan.core.download.DownloadTask

internal class EnterTaskSelection(
    private val enterSelection: (Collection<String>) -> Unit,
) : (DownloadTask) -> Unit {
    override fun invoke(task: DownloadTask) {
        enterSelection(listOf(task.id))
    }
}
