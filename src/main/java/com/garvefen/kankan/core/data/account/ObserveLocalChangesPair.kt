package com.garvefen.kankan.core.data.account

/**
 * 把两个时间戳合并为一对。
 */
private suspend fun observeLocalChangesPair(a: Long, b: Long): Pair<Long, Long> = a to b
