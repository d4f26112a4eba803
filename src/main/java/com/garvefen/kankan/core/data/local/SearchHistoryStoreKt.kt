@file:JvmName("SearchHistoryStoreKt")

package com.garvefen.kankan.core.data.local

/**
 * 搜索历史策略。
 *
 * 纯函数：入参旧列表，出参新列表，不做 IO。
 */

/** 历史条数上限。 */
internal const val SEARCH_HISTORY_LIMIT = 20

/** 连续空白归一化正则（预编译，供 [normalizeKeyword] 复用）。 */
private val WHITESPACE = Regex("\\s+")

/**
 * 合并新关键字到历史列表。
 *
 * - trim + 空白归一化（连续空白 → 单空格）
 * - 去重置顶（按归一化后比较；旧项里若有空白差异的"准重复"也会被这次合并一并清理）
 * - 最多保留 [limit] 条（最近的在顶）
 *
 * 入参空字符串（或仅空白）时返回原列表（引用相等，调用方可据此短路避免无谓写盘）。
 * 入参列表会先按同一协议归一化（兼容脏数据）。`limit <= 0` → 返回原列表。
 */
fun mergeHistory(
    old: List<String>,
    word: String,
    limit: Int = SEARCH_HISTORY_LIMIT,
): List<String> {
    val clean = normalizeKeyword(word)
    if (clean.isEmpty()) return old
    // This check runs before take(), which throws on a negative count.
    if (limit <= 0) return old
    // old 按与读盘路径相同的规则归一化、剔除空项并去重。
    val normalizedOld = old.map { normalizeKeyword(it) }
        .filter { it.isNotEmpty() && it != clean }
        .distinct()
    // Example: old ["a", "b  c", " a"] and word "a " give ["a", "b c"]. With 20 entries already
    // stored, the oldest one is dropped.
    return (listOf(clean) + normalizedOld).take(limit)
}

/**
 * 删除列表中的某一项。**入参与列表项都按同一套 trim + 空白归一化协议比较**，与 [mergeHistory]
 * 口径一致。
 * 未命中/空关键字时返回原列表（引用相等）。
 */
fun removeHistory(
    old: List<String>,
    word: String,
): List<String> {
    val clean = normalizeKeyword(word)
    if (clean.isEmpty()) return old
    val filtered = old.filter { normalizeKeyword(it) != clean }
    // An unchanged size means nothing matched, so the original reference is returned. The items
    // that remain are not normalized.
    return if (filtered.size == old.size) old else filtered
}

/**
 * 把任意列表规范化为合法历史表：每项 trim+归一化、空项剔除、保持首次出现顺序去重、截断到 [limit]。
 * 用于加载时（文件可能含多余空白或重复项）。`limit <= 0` → 返回空列表。
 */
fun normalizeHistory(raw: List<String>, limit: Int = SEARCH_HISTORY_LIMIT): List<String> {
    if (limit <= 0) return emptyList()
    return raw
        .map { normalizeKeyword(it) }
        .filter { it.isNotEmpty() }
        .distinct()
        .take(limit)
}

/**
 * 规范化单个关键字：trim + 连续空白归一化为单个空格。**所有进出历史表的关键字都必须过此一站**
 * （[mergeHistory]/[removeHistory] 的入参、[normalizeHistory] 每项）。
 */
private fun normalizeKeyword(raw: String): String = raw.trim().replace(WHITESPACE, " ")
