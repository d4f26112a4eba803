package com.garvefen.kankan.feature.player

import com.garvefen.kankan.core.domain.AppSettings
import com.garvefen.kankan.core.player.PlayerNetwork
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * 收集设置流：记下设置快照，把后台/预加载/电池/时钟等字段同步进 State，
 * 并在刚开启「仅 Wi-Fi 播放」且当前不是 Wi-Fi 时暂停播放。
 */
private class ObserveSettingsCollector(private val vm: PlayerViewModel) : FlowCollector<AppSettings> {
    override suspend fun emit(s: AppSettings) {
        // The previous snapshot is read before it is overwritten. The pause below then fires only
        // when the setting turns on or on the first emission, not on every re-emission.
        val old = vm.settingsSnapshot
        vm.settingsSnapshot = s
        vm._state.update {
            it.copy(
                autoPlayNext = s.autoPlayNext,
                backgroundPlay = s.backgroundPlay,
                autoSwitchSource = s.autoSwitchSource,
                rememberSpeedPerVideo = s.rememberSpeedPerVideo,
                diskCacheLimitMb = s.diskCacheLimitMb,
                preloadSeconds = s.preloadSeconds,
                wifiOnlyPlay = s.wifiOnlyPlay,
                showBattery = s.showBattery,
                showClock = s.showClock,
            )
        }
        // 开启「仅 Wi-Fi 播放」且当前不是 Wi-Fi → 停播 + 提示。
        if (s.wifiOnlyPlay && (old == null || !old.wifiOnlyPlay) && !vm.isOfflineMode) {
            if (!PlayerNetwork.isOnWifi(vm.container.appContext)) {
                // With no engine, only the state is marked paused.
                vm.engine?.player?.pause()
                val notice = vm.newNotice("已开启「仅 Wi-Fi 播放」，当前不是 Wi-Fi，已暂停")
                vm._state.update { it.copy(paused = true, notice = notice) }
            }
        }
    }
}
