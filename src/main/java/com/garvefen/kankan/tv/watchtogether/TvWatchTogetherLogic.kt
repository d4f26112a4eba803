/*
 * Pure functions with no shared state: room state picks the host video a non-host member follows,
 * that flag blocks playback on player routes, and keypad chars build a room code that is later
 * normalized and validated.
 */
package com.garvefen.kankan.tv.watchtogether

import com.garvefen.kankan.core.watchtogether.RoomLink
import com.garvefen.kankan.core.watchtogether.WatchTogetherState
import com.garvefen.kankan.core.watchtogether.WatchTogetherVideo
import com.garvefen.kankan.tv.nav.TvRoutes

/**
 * 一起看 TV 端的纯逻辑：跟随目标、播放拦截、房间码键盘输入 / 规整。
 */

/**
 * 跟随目标：该把电视播哪一路。null = 不跟随。
 * - 房主永远不跟随；不在房间内、或更新对话框显示时也不跟随。
 */
fun followTarget(room: WatchTogetherState.InRoom?, updateDialogVisible: Boolean): WatchTogetherVideo? =
    if (room != null && !room.isHost && !updateDialogVisible) room.hostVideo else null

/**
 * 跟随成员在任意播放页都锁死播放 —— 播放只跟房主。判据是 [isPlayerRoute]，而非 `== PLAYER`。
 */
fun shouldBlockTvPlayback(memberFollowing: Boolean, route: String?): Boolean =
    memberFollowing && TvRoutes.isPlayerRoute(route)

/**
 * 把 [key] 追加进 [current]，返回新串（大写、截 32 位）；非法字符不追加。
 */
fun appendRoomKey(current: String, key: Char): String {
    // 串终一律大写：a-z 先大写再收；数字 / '-' 原样入；其它字符直接丢。
    val upper = key.uppercaseChar()
    // A rejected char returns current early; for example 'b' yields 'B', while '#' leaves current
    // unchanged.
    val ch = when {
        upper in 'A'..'Z' || upper in '0'..'9' || upper == '-' -> upper
        else -> return current
    }
    // The string is truncated after appending, so once it holds 32 chars any further key is
    // dropped.
    return (current + ch).take(32)
}

/** TV 侧提交 / 回显用的房间码规整（规整后不合法 → null）。 */
fun normalizeRoomCode(raw: String): String? =
    RoomLink.normalize(raw).takeIf { RoomLink.isValid(it) }
