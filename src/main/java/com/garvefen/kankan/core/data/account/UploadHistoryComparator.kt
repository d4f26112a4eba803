/*
 * Orders watch records newest first; swapping the arguments makes a larger updatedAt sort earlier.
 */
package com.garvefen.kankan.core.data.account

import com.garvefen.kankan.core.domain.WatchRecord

/**
 * 按 `updatedAt` 倒序排列观看记录。
 */
class UploadHistoryComparator : Comparator<WatchRecord> {
    override fun compare(first: WatchRecord, second: WatchRecord): Int = compareValues(second.updatedAt, first.updatedAt)
}
