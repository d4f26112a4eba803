package com.garvefen.kankan.feature.player

import com.garvefen.kankan.core.watchtogether.WatchTogetherState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** 一起看房间状态收敛到播放器 UI。 */
private class WatchTogetherCollector(private val vm: PlayerViewModel) : FlowCollector<WatchTogetherState> {
    override suspend fun emit(s: WatchTogetherState) {
        val inRoom = s is WatchTogetherState.InRoom
        // Only the in-room flag is mirrored. If it is unchanged, the existing state is returned as
        // is.
        vm._state.update {
            if (it.watchTogetherInRoom != inRoom) it.copy(watchTogetherInRoom = inRoom) else it
        }
    }
}
