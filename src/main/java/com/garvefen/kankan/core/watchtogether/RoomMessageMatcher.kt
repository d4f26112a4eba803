package com.garvefen.kankan.core.watchtogether

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal class RoomMessageMatcher(
    private val code: String,
) {
    // A room update/join reply matches when it carries an error or names the awaited room.
    fun matches(message: VideoTogetherSocket.Event.Message): Boolean {
        // Any error on these two methods matches whatever the name. A missing or JSON-null name
        // fails the match, and a non-primitive name makes jsonPrimitive throw.
        return (message.method == "/room/update" || message.method == "/room/join") &&
            (message.error != null || message.data?.get("name")?.jsonPrimitive?.contentOrNull == code)
    }
}
