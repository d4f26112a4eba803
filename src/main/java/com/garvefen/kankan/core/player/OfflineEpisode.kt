package com.garvefen.kankan.core.player

/** An offline episode: index + display name + a local playable [uri]. */
data class OfflineEpisode(
    val index: Int,
    val name: String,
    val uri: String,
    val format: String = "",
)
