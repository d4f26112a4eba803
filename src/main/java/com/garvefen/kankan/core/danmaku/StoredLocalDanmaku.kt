/*
 * Keeps a saved local danmaku in serializable form, with defaults for missing fields, and turns it
 * into a DanmakuItem marked local.
 */
package com.garvefen.kankan.core.danmaku

import kotlinx.serialization.Serializable

@Serializable
data class StoredLocalDanmaku(
    val vodId: String = "",
    val sourceKey: String = "",
    val episodeIndex: Int = 1,
    val timeMs: Long = 0L,
    val text: String = "",
    val colorArgb: Int = 0xFFFFFFFF.toInt(),
    val mode: String = DanmakuMode.SCROLL.name,
    val sizeSp: Float = 24f,
    val createdAt: Long = 0L,
) {
    fun toItem(): DanmakuItem? {
        // Blank text or a negative time gives null instead of an item.
        if (text.isBlank() || timeMs < 0L) return null
        // A mode name that is not a DanmakuMode constant falls back to SCROLL rather than
        // throwing.
        return DanmakuItem(
            timeMs = timeMs,
            text = text,
            colorArgb = colorArgb,
            mode = runCatching { DanmakuMode.valueOf(mode) }.getOrDefault(DanmakuMode.SCROLL),
            sizeSp = sizeSp,
            isLocal = true,
        )
    }
}
