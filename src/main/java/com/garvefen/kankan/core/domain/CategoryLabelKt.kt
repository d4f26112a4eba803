/*
 * Maps free-form category text onto one of the five known labels, or to empty when nothing
 * matches.
 */
package com.garvefen.kankan.core.domain

val KNOWN_CATEGORY_LABELS = listOf("电影", "剧集", "动漫", "综艺", "纪录片")

fun normalizeCategoryLabel(raw: String?): String {
    val t = (raw ?: "").trim()
    if (t.isEmpty()) return ""
    // Order matters: 动画片 hits the 动画 rule before the trailing-片 rule, giving 动漫.
    return when {
        t.contains("纪录") -> "纪录片"
        t.contains("动漫") || t.contains("动画") -> "动漫"
        t.contains("综艺") || t.contains("真人秀") -> "综艺"
        t.contains("电影") -> "电影"
        t.endsWith("片") -> "电影"
        t.contains("剧") || t.contains("电视") -> "剧集"
        else -> ""
    }
}
