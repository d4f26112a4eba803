/*
 * Suspends while writing the speed through container.settings; runCatching discards any thrown
 * error.
 */
package com.garvefen.kankan.tv.library

import com.garvefen.kankan.di.AppContainer

suspend fun applyPlaySpeed(container: AppContainer, speed: Float) {
    // 持久化播放速度；失败忽略。
    runCatching { container.settings.setPlaySpeed(speed) }
}
