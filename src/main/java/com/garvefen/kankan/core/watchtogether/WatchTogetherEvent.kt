package com.garvefen.kankan.core.watchtogether

/** One-off watch-together notices for the UI; every event carries a [message] to show. */
sealed interface WatchTogetherEvent {
    val message: String

    /** The room is gone (host left or the room expired); the session is back to Idle. */
    data class RoomDissolved(override val message: String) : WatchTogetherEvent

    /** The session failed in the background; the UI should open the watch-together dialog. */
    data class OpenDialog(override val message: String) : WatchTogetherEvent
}
