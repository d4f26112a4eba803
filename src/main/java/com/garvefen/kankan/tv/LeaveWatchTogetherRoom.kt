/*
 * Delegates leaving a watch-together room to the container's watchTogether.leave().
 */
package com.garvefen.kankan.tv

import com.garvefen.kankan.di.AppContainer

private suspend fun leaveWatchTogetherRoom(container: AppContainer) {
    container.watchTogether.leave()
}
