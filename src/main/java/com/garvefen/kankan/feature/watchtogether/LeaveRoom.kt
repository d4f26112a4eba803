/*
 * Leaves the watch-together room by delegating to the controller's leave.
 */
package com.garvefen.kankan.feature.watchtogether

import com.garvefen.kankan.core.watchtogether.WatchTogetherController

internal suspend fun leaveRoom(controller: WatchTogetherController) {
    controller.leave()
}
