/*
 * Holds one danmaku configuration whose defaults match the fallbacks DanmakuPrefs uses when
 * reading. normalized() clamps the numeric fields into the companion ranges, trims blocked words,
 * drops empty ones and dedups them, while enabled and unifiedWhite pass through unchanged.
 */
package com.garvefen.kankan.core.danmaku

data class DanmakuSettings(
    val enabled: Boolean = true,
    val speed: Float = 1.0f,
    val sizeSp: Float = 16f,
    val unifiedWhite: Boolean = false,
    val offsetMs: Long = 0L,
    val blockedWords: List<String> = emptyList(),
    val sourceIndex: Int = 0,
    val opacity: Float = 0.9f,
    val areaPercent: Float = 1.0f,
) {
    /** 把任意输入收敛回合法取值，屏蔽词去空白并按大小写不敏感去重。 */
    fun normalized(): DanmakuSettings = copy(
        speed = speed.coerceIn(MIN_SPEED, MAX_SPEED),
        sizeSp = sizeSp.coerceIn(MIN_SIZE_SP, MAX_SIZE_SP),
        opacity = opacity.coerceIn(MIN_OPACITY, MAX_OPACITY),
        areaPercent = areaPercent.coerceIn(MIN_AREA_PERCENT, MAX_AREA_PERCENT),
        offsetMs = offsetMs.coerceIn(-MAX_OFFSET_MS, MAX_OFFSET_MS),
        blockedWords = blockedWords.map { it.trim() }.filter { it.isNotEmpty() }
            .distinctBy { it.lowercase() },
        sourceIndex = sourceIndex.coerceAtLeast(0),
    )

    /**
     * normalized() clamps against these bounds. Example: speed 3.0 becomes 2.0, sizeSp 10 becomes
     * 12, opacity 0.1 becomes 0.3, and areaPercent 0 becomes 0.2. sourceIndex only has a lower
     * bound, so -1 becomes 0 and large values pass through.
     */
    companion object {
        const val MIN_SPEED = 0.5f
        const val MAX_SPEED = 2.0f

        const val MIN_SIZE_SP = 12f
        const val MAX_SIZE_SP = 28f

        const val MIN_OPACITY = 0.3f
        const val MAX_OPACITY = 1.0f

        // 弹幕显示区域占画面高度的比例。
        const val MIN_AREA_PERCENT = 0.2f
        const val MAX_AREA_PERCENT = 1.0f

        // 偏移取值范围为 ±MAX_OFFSET_MS。
        const val MAX_OFFSET_MS = 5000L
    }
}
