/*
 * Exposes user settings as flows that change through suspend setters, while per-video speed is
 * looked up on demand instead of streamed.
 */
package com.garvefen.kankan.core.domain

import kotlinx.coroutines.flow.Flow

/** 用户设置。 */
interface SettingsRepository {
    val settings: Flow<AppSettings>
    val autoPlayNext: Flow<Boolean>
    /**
     * Takes a transform from the current settings to the new ones.
     */
    suspend fun update(transform: (AppSettings) -> AppSettings)
    suspend fun setAutoPlayNext(enabled: Boolean)

    /** 全局默认播放速度。 */
    val playSpeed: Flow<Float>
    suspend fun setPlaySpeed(speed: Float)

    /** 按视频记忆的播放速度，可能为空。 */
    suspend fun speedForVideo(vodId: String): Float?
    suspend fun setSpeedForVideo(vodId: String, speed: Float)
}
