/*
 * Exposes the app palette as getter-only properties, so each read re-checks XjkPaletteState.dark
 * and returns the light or dark value for that moment; Xjk caches nothing. Themed entries choose
 * between two literals through isDark, while the overlay, player, top-three rank and content-type
 * colors stay the same in both themes. The flag is a plain volatile field, not Compose snapshot
 * state, so Compose does not track these reads and a composable shows a new value only when it
 * recomposes for some other reason.
 */
package com.garvefen.kankan.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 色板入口。每次 getter 读全局 [isDark] 决定返回 Light 或 Dark 档；
 * 切换主题后重组读到新值即切到深色/浅色。
 */
object Xjk {
    /**
     * This is a getter, not a stored value, so every palette property below reads the shared flag
     * each time it is accessed.
     */
    val isDark: Boolean get() = XjkPaletteState.dark

    // ===== 品牌 =====
    val brand: Color get() = if (isDark) Color(0xFF2FD3A6) else Color(0xFF00B386)
    val brandDark: Color get() = if (isDark) Color(0xFF6BEBC6) else Color(0xFF00996F)
    val brandSoft: Color get() = if (isDark) Color(0xFF15342B) else Color(0xFFE6F8F2)

    // 顶部渐变薄荷绿。
    val mintTop: Color get() = if (isDark) Color(0xFF123B2E) else Color(0xFFB1E9D6)
    /**
     * In dark mode mintFade equals bg (both 0xFF0E1412), so a mintTop-to-mintFade gradient ends on
     * the page background; the light values differ.
     */
    val mintFade: Color get() = if (isDark) Color(0xFF0E1412) else Color(0xFFF2FBF7)

    // ===== 表面 =====
    val bg: Color get() = if (isDark) Color(0xFF0E1412) else Color(0xFFFFFFFF)
    val surface: Color get() = if (isDark) Color(0xFF161D1A) else Color(0xFFF6FCFA)
    val surfaceAlt: Color get() = if (isDark) Color(0xFF232B28) else Color(0xFFF2F3F4)
    val divider: Color get() = if (isDark) Color(0xFF2A332F) else Color(0xFFEDEFF1)

    val searchBar: Color get() = if (isDark) Color(0xFF1F2825) else Color(0xFFF1F2F3)
    /**
     * The dark value matches searchBar's; only the light values differ.
     */
    val searchFieldBg: Color get() = if (isDark) Color(0xFF1F2825) else Color(0xFFEDF2EF)

    // ===== 文本 =====
    val textPrimary: Color get() = if (isDark) Color(0xFFE8F1EC) else Color(0xFF1A1A1A)
    val textSecondary: Color get() = if (isDark) Color(0xFF9BA8A2) else Color(0xFF7A838A)
    val textTertiary: Color get() = if (isDark) Color(0xFF7D8A84) else Color(0xFF9AA1A7)
    val textOnBrand: Color get() = Color(0xFFFFFFFF)  // 品牌色底上的文本，两套主题都白
    val textTabUnselected: Color get() = if (isDark) Color(0xFFA7B3AD) else Color(0xFF4A4A4A)

    // ===== 遮罩 / 叠加 =====
    // score-badge / poster-mask 不随主题。
    val scoreBadge: Color get() = Color(0xD9000000)
    /**
     * These alphas are fixed: 0x99 is 153/255, about 60% black, and scoreBadge's 0xD9 is 217/255,
     * about 85%.
     */
    val maskBottom: Color get() = Color(0x99000000)

    // ===== 金色 =====
    val gold: Color get() = if (isDark) Color(0xFFF0B65A) else Color(0xFFE8A33D)
    val goldSoft: Color get() = if (isDark) Color(0xFF3A2E1B) else Color(0xFFFFF6E5)
    val goldBorder: Color get() = if (isDark) Color(0xFF5A4629) else Color(0xFFF0D9AE)

    // ===== 播放器 =====
    val playerBg: Color get() = Color(0xFF000000)
    /**
     * 0x73 is 115/255, about 45% black over the content.
     */
    val playerScrim: Color get() = Color(0x73000000)
    val playerRedTop: Color get() = Color(0xFF3A0B10)
    val playerRedBottom: Color get() = Color(0xFF1E0508)
    val progressActive: Color get() = Color(0xFF00C48F)  // 进度条（深浅共用）
    /**
     * 0x66 is 102/255, which gives a 40% white track.
     */
    val progressTrack: Color get() = Color(0x66FFFFFF)

    // ===== 语义色 =====
    val error: Color get() = if (isDark) Color(0xFFFF6B6B) else Color(0xFFE53935)

    // ===== Chip =====
    val chipBg: Color get() = if (isDark) Color(0xFF232B28) else Color(0xFFEDF2EF)
    val chipSelectedBg: Color get() = if (isDark) Color(0xFF163A30) else Color(0xFFDBF4EE)
    /**
     * The dark value equals brandDark's dark value.
     */
    val chipSelectedText: Color get() = if (isDark) Color(0xFF6BEBC6) else Color(0xFF28745D)

    // ===== Meta =====
    val metaText: Color get() = if (isDark) Color(0xFFA8B5B0) else Color(0xFF5F6A70)

    // ===== 排行榜 top3 / 非 top3 =====
    val rank1: Color get() = Color(0xFFDC2626)  // 深浅共用
    val rank2: Color get() = Color(0xFFEA580C)
    val rank3: Color get() = Color(0xFFCA8A04)
    /**
     * The light value equals textTertiary's light value.
     */
    val rankOther: Color get() = if (isDark) Color(0xFF80908A) else Color(0xFF9AA1A7)

    // ===== 排行榜底色 =====
    val rankingBg: Color get() = if (isDark) Color(0xFF0F1513) else Color(0xFFF5F7F6)

    // ===== 类型 badge 色 =====
    val typeBadgeBlue: Color get() = if (isDark) Color(0xFF58A6FF) else Color(0xFF007AFF)   // 电影
    /**
     * This is fixed at typeBadgeBlue's light value, so the two differ only in dark mode.
     */
    val typeMovie: Color get() = Color(0xFF007AFF)
    val typeTv: Color get() = Color(0xFF34C759)
    val typeVariety: Color get() = Color(0xFFFF9500)
    val typeAnime: Color get() = Color(0xFFAF52DE)
    val typeDocumentary: Color get() = Color(0xFFFF3B30)
    val typeUnknown: Color get() = Color(0xFF999999)

    // ===== 强调橙（选集等图标）=====
    val orange: Color get() = Color(0xFFFF9500)
}
