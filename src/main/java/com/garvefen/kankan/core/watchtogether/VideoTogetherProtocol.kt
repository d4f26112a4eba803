package com.garvefen.kankan.core.watchtogether

/** Protocol constants.
 * 协议常量。
 */
object VideoTogetherProtocol {

    /** Empty-string MD5. / 空字符串 MD5。 */
    const val MD5_EMPTY = "d41d8cd98f00b204e9800998ecf8427e"

    /** Periodic rejoin interval ms. / 周期重新加入间隔，毫秒。 */
    const val REJOIN_MS = 30_000L

    /** Sync tick interval ms. / 同步心跳间隔，毫秒。 */
    const val TICK_MS = 2_000L

    /** Drift threshold ms. / 漂移阈值，毫秒。 */
    const val SYNC_THRESHOLD_MS = 800L

    /** Member-info report interval ms. / 成员信息上报间隔，毫秒。 */
    const val MEMBER_REPORT_MS = 2_000L

    /** Post-seek settle window ms. / seek 后的稳定窗口，毫秒。 */
    const val SEEK_SETTLE_MS = 700L

    /** Default ws language. / ws 默认 language。 */
    const val LANGUAGE = "zh-cn"

    // Method names. / 方法名。
    const val METHOD_ROOM_JOIN = "/room/join"
    const val METHOD_ROOM_UPDATE_MEMBER = "/room/update_member"
    const val METHOD_ROOM_UPDATE = "/room/update"
    /**
     * Unlike the room methods above, these two names have no leading slash, so send them exactly
     * as written.
     */
    const val METHOD_REPLAY_TIMESTAMP = "replay_timestamp"
    const val METHOD_SEND_TXTMSG = "send_txtmsg"
}
