package com.garvefen.kankan.core.network

/** 归一 base：trim、去末尾 `/`、补协议；空串视作未配置。 */
fun normalizeBase(base: String): String {
    val trimmed = base.trim().trimEnd('/')
    if (trimmed.isEmpty()) return ""
    return if (trimmed.startsWith("http://", true) || trimmed.startsWith("https://", true)) {
        trimmed
    } else {
        "https://$trimmed"
    }
}
