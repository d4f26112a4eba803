package com.garvefen.kankan.core.player

import androidx.media3.common.Player

/**
 * 持有当前播放器的引用，供 [PlaybackService] 取用以构建 MediaSession。
 * 同一时刻唯一引用：设置为当前播放器，释放时置空，防止复用已释放实例。
 */
object PlayerSessionRegistry {
    /**
     * Volatile so a read on another thread sees the latest set or cleared value.
     */
    @Volatile
    var player: Player? = null
        private set

    /** 登记当前播放器；传 null 清除。 */
    fun setPlayer(player: Player?) {
        this.player = player
    }
}
