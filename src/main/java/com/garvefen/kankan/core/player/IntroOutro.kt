/*
 * Holds one title's intro and outro lengths in seconds, each with its own switch. The derived
 * flags count a skip as active only when it has positive seconds and is switched on. summary
 * delegates its wording to IntroOutroPrefs.summaryOf.
 */
package com.garvefen.kankan.core.player

/**
 * 片头 / 片尾设定（秒）及各自的开关。
 */
data class IntroOutro(
    val introSeconds: Int = 0,
    val outroSeconds: Int = 0,
    val introEnabled: Boolean = true,
    val outroEnabled: Boolean = true,
) {
    val hasIntro: Boolean get() = introSeconds > 0
    val hasOutro: Boolean get() = outroSeconds > 0

    /** 真正起作用的片头跳过：有秒且开启。 */
    val introActive: Boolean get() = hasIntro && introEnabled

    /** 真正起作用的片尾跳转：有秒且开启。 */
    val outroActive: Boolean get() = hasOutro && outroEnabled

    val summary: String
        get() = IntroOutroPrefs.summaryOf(
            introSeconds, introEnabled, outroSeconds, outroEnabled,
        )
}
