/*
 * Defines the room-code keypad keys as a closed set: character keys plus fixed delete, clear and
 * join actions, each with a display label.
 */
package com.garvefen.kankan.tv.watchtogether

/** 房间码输入键盘的一个按键。 */
internal sealed interface RoomKey {
    val label: String

    data class CharKey(val char: Char) : RoomKey {
        override val label: String get() = char.toString()
    }
    data object Delete : RoomKey { override val label: String get() = "删除" }
    data object Clear : RoomKey { override val label: String get() = "清空" }
    data object Join : RoomKey { override val label: String get() = "加入" }
}
