/*
 * Forwards a room code and nickname to the container's watchTogether joinRoom.
 */
package com.garvefen.kankan.tv

import com.garvefen.kankan.di.AppContainer

private suspend fun joinWatchTogetherRoom(container: AppContainer, code: String, nickname: String) {
    container.watchTogether.joinRoom(code, nickname)
}
