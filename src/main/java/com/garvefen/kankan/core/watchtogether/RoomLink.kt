package com.garvefen.kankan.core.watchtogether

import kotlin.random.Random

/** Room-code rules.
 * 房间码规则。
 */
object RoomLink {
    const val MIN_LENGTH = 1
    const val DEFAULT_LENGTH = 6
    const val MAX_LENGTH = 32

    // Excludes easily confused chars (0, 1, I, O).
    // 排除 0/1/I/O 等易混字符。
    private const val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

    private val ALLOWED = Regex("^[A-Za-z0-9-]+$")

    fun generateCode(length: Int = DEFAULT_LENGTH): String {
        // Out-of-range lengths are clamped rather than rejected, so 0 gives 1 and 50 gives 32.
        val safeLength = length.coerceIn(MIN_LENGTH, MAX_LENGTH)
        return buildString(safeLength) {
            repeat(safeLength) {
                append(ALPHABET[Random.nextInt(ALPHABET.length)])
            }
        }
    }

    /** Normalize input: remove whitespace/newlines and uppercase.
     * 输入归一化：去空白/换行并转大写。
     */
    fun normalize(raw: String): String =
        raw.filterNot(Char::isWhitespace).uppercase()

    fun isValid(code: String): Boolean {
        val len = code.length
        return len in MIN_LENGTH..MAX_LENGTH && ALLOWED.matches(code)
    }

    /** Share text for a room code.
     * 房间码的分享文案。
     */
    fun shareText(code: String): String = "幕间 · 一起看房间 $code"

    /** Host share text with nickname; falls back to [shareText] when the nickname is blank.
     * 带昵称的房主分享文案；昵称为空时回退到 [shareText]。
     */
    fun shareText(code: String, nickname: String): String {
        val name = nickname.trim()
        // The trimmed name goes into the text.
        return if (name.isEmpty()) shareText(code) else "$name 邀请你一起看 · 房间 $code"
    }
}
