/*
 * Holds danmaku server settings; isUsable is true only when enabled and at least one base URL
 * exists.
 */
package com.garvefen.kankan.core.domain

data class DanmakuServerConfig(
    val enabled: Boolean = false,
    val baseUrls: List<String> = emptyList(),
    val timeoutMs: Long = 8_000L,
) {
    val isUsable: Boolean
        get() = enabled && baseUrls.isNotEmpty()
}
