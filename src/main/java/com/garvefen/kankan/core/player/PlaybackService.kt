package com.garvefen.kankan.core.player

import android.content.Intent
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * 后台播放与媒体通知会话服务。
 * 以 [PlayerSessionRegistry.player] 构建 [MediaSession]，由 Media3 管理前台服务与媒体通知。
 * 用户划走 app 时暂停并停止本服务，防止 [MediaSession] 在 UI 消失后孤立堆积。
 */
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // Read once at creation, so a player registered later is not picked up by this service
        // instance.
        val player = PlayerSessionRegistry.player
        if (player == null) {
            // 当前没有现成播放器可承接后台播放。
            stopSelf()
            return
        }
        session = MediaSession.Builder(this, player).build()
    }

    /**
     * Null when onCreate found no player, which leaves controllers with no session to connect to.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // 防止 app 被划走后 MediaSession 孤立堆积：暂停播放并停掉本服务。
        // 播放器可能已被释放，这里用空安全调用即可。
        session?.player?.pause()
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Null when onCreate stopped early, so release is skipped.
        session?.release()
        session = null
        super.onDestroy()
    }
}
