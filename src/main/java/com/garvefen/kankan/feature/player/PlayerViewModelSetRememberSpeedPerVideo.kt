package com.garvefen.kankan.feature.player

internal suspend fun PlayerViewModel.setRememberSpeedPerVideo(enabled: Boolean) {
    runCatching { container.settings.update { it.copy(rememberSpeedPerVideo = enabled) } }
    if (!enabled) return
    // Enabling stores this video's current speed at once; failures are ignored.
    runCatching { container.settings.setSpeedForVideo(vodId, _state.value.speed) }
}
