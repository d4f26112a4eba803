/*
 * Filters danmaku text against blocked words and shifts item times by an offset, clamped at zero,
 * so 500 ms with an offset of -800 becomes 0.
 */
package com.garvefen.kankan.core.danmaku

/** 命中屏蔽词（忽略大小写、trim）时返回 true。 */
fun isBlockedBy(text: String, blockedWords: List<String>): Boolean {
    if (text.isBlank() || blockedWords.isEmpty()) return false
    // Blank words are skipped, since once trimmed to empty they would match any text.
    return blockedWords.any { word ->
        word.isNotBlank() && text.contains(word.trim(), ignoreCase = true)
    }
}

/** 应用时间偏移后的弹幕时间（毫秒，约束到非负）。 */
fun DanmakuItem.effectiveTimeMs(offsetMs: Long): Long =
    (timeMs + offsetMs).coerceAtLeast(0L)

/**
 * 返回带偏移后新 [DanmakuItem] 的副本。
 *
 * 保留其余所有字段（text / color / mode / sizeSp / isLocal）。
 */
fun DanmakuItem.withOffset(offsetMs: Long): DanmakuItem =
    if (offsetMs == 0L) this else copy(timeMs = effectiveTimeMs(offsetMs))
