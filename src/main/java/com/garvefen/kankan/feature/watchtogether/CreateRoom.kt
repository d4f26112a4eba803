/*
 * Creates a watch-together room and, on success, copies the room code together with the nickname.
 */
package com.garvefen.kankan.feature.watchtogether

import android.content.Context
import com.garvefen.kankan.core.watchtogether.WatchTogetherController
import com.garvefen.kankan.core.watchtogether.WatchTogetherState

internal suspend fun createRoomAndCopy(
    controller: WatchTogetherController,
    nickname: String,
    context: Context,
) {
    // State is read after success; if it is not InRoom, nothing is copied.
    controller.createRoom(nickname).onSuccess {
        (controller.state.value as? WatchTogetherState.InRoom)?.let { s ->
            copyRoomCode(context, s.code, s.nickname)
        }
    }
}
