package com.garvefen.kankan.core.watchtogether

internal val WatchTogetherState.inRoom: WatchTogetherState.InRoom?
    get() = this as? WatchTogetherState.InRoom

internal val WatchTogetherState.InRoom.followVideo: WatchTogetherVideo?
    get() = hostVideo?.takeIf { !isHost }

internal fun isHostUpdateStale(
    lastUpdateServerTimeSec: Double,
    nowServerMs: Long,
    timeoutMs: Long,
): Boolean {
    // A zero or negative time means no update yet, which never counts as stale.
    if (lastUpdateServerTimeSec <= 0.0) return false
    // Example: 12.5 s becomes 12500 ms. At now 18000 ms with timeout 5000, the gap is 5500, so it
    // is stale.
    return nowServerMs - (lastUpdateServerTimeSec * 1000.0).toLong() > timeoutMs
}
