/*
 * Orders download tasks by their createdAt value, smallest first.
 */
package com.garvefen.kankan.core.download

import kotlin.comparisons.compareValues

class DownloadManagerCreatedAtComparator : Comparator<DownloadTask> {

    /**
     * Tasks with equal createdAt compare as zero, so a stable sort keeps their order.
     */
    override fun compare(a: DownloadTask, b: DownloadTask): Int {
        return compareValues(a.createdAt, b.createdAt)
    }
}
