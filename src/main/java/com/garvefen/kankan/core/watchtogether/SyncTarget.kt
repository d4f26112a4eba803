package com.garvefen.kankan.core.watchtogether

/** Control interface implemented by the player. / 播放器需要实现的控制接口。 */
interface SyncTarget {
    /** Current media position in ms. / 当前媒体位置，毫秒。 */
    fun currentPositionMs(): Long
    fun durationMs(): Long
    fun isPlaying(): Boolean
    fun play()
    fun pause()
    /**
     * Takes the same millisecond scale that currentPositionMs reports.
     */
    fun seekTo(ms: Long)
    /** Playback speed / 播放倍率。 */
    var rate: Float
}
