package com.garvefen.kankan.feature.mine

import com.garvefen.kankan.core.domain.WatchRecord

/** 观看历史的分组（每组标题 + 该组内的记录） */
internal data class HistoryGroup(val title: String, val records: List<WatchRecord>)
