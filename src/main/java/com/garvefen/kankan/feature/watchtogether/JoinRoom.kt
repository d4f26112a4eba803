/*
 * Joins a room by code and nickname; onDismiss runs only if joinRoom succeeds, and failures are
 * ignored here.
 */
package com.garvefen.kankan.feature.watchtogether

import com.garvefen.kankan.core.watchtogether.WatchTogetherController

internal suspend fun joinRoomAndDismiss(
    controller: WatchTogetherController,
    code: String,
    nickname: String,
    onDismiss: () -> Unit,
) {
    controller.joinRoom(code, nickname).onSuccess { onDismiss() }
}
