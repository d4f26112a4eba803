package com.garvefen.kankan.core.watchtogether

/** Watch-together session state. */
sealed interface WatchTogetherState {
    /** No active room. */
    data object Idle : WatchTogetherState

    /** Creating a room. */
    data class Creating(val code: String = "") : WatchTogetherState

    /** Joining an existing room by code. */
    data class Joining(val code: String) : WatchTogetherState

    /** Inside a room (host or guest). */
    data class InRoom(
        val code: String,
        val nickname: String,
        val isHost: Boolean,
        val members: Int = 1,
        val latencyMs: Int = 0,
        val othersBuffering: Boolean = false,
        val videoTitle: String = "",
        /** Host video key. */
        val videoKey: String = "",
        val hostVideo: WatchTogetherVideo? = null,
        /** Host playback position. */
        val hostPositionMs: Long = 0L,
        /** Host play/pause state. */
        val hostPlaying: Boolean = false,
        /** Currently reconnecting. */
        val reconnecting: Boolean = false
    ) : WatchTogetherState

    /**
     * Failure state of a session. It holds none of the InRoom fields such as members, video or
     * host position, so moving from InRoom to Error drops them; only the message, code and
     * wasCreating remain.
     */
    data class Error(
        val message: String,
        /** Room code, empty when none. */
        val code: String = "",
        /** Whether this error occurred while creating a room. */
        val wasCreating: Boolean = false
    ) : WatchTogetherState
}
