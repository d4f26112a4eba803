package com.garvefen.kankan.tv

import com.garvefen.kankan.di.AppContainer

/** Creates a watch-together room hosted under [nickname]. */
private suspend fun createWatchTogetherRoom(container: AppContainer, nickname: String) {
    // Exceptions from createRoom propagate to the caller uncaught.
    container.watchTogether.createRoom(nickname)
}
