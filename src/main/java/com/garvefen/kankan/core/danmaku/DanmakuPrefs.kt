/*
 * Keeps the global danmaku settings in one private SharedPreferences file, and keeps each show's
 * playback offset under its own key. settings() reads every key with a default and normalizes the
 * result. save() normalizes before writing, so values kept on disk stay within the DanmakuSettings
 * ranges. Blocked words are kept as one newline-joined string: readWords parses it, writeWords
 * caps it, and addBlockedWord and removeBlockedWord read, change and write it back. Every write
 * goes through apply(), which commits asynchronously.
 */
package com.garvefen.kankan.core.danmaku

import android.content.Context
import android.content.SharedPreferences

/**
 * 弹幕的全局设置（开关/速度/字号/首选源/透明度/显示区域/屏蔽词），存放在 SharedPreferences。
 *
 * 播放偏移（毫秒）按番单独存取，走 [offsetFor] / [setOffset]，不随 [settings] 读出。
 */
class DanmakuPrefs(context: Context) {

    /**
     * The application context is used, so this object does not keep a reference to the Context
     * that was passed in.
     */
    private val sp = context.applicationContext
        .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /** 读取全局设置；偏移按番单独存取，这里固定为 0。 */
    fun settings(): DanmakuSettings = DanmakuSettings(
        enabled = sp.getBoolean(KEY_ENABLED, true),
        speed = sp.getFloat(KEY_SPEED, 1.0f),
        sizeSp = sp.getFloat(KEY_SIZE, 16f),
        unifiedWhite = sp.getBoolean(KEY_WHITE, false),
        offsetMs = 0L,
        blockedWords = readWords(),
        sourceIndex = sp.getInt(KEY_SOURCE, 0),
        // 默认 0.9 半透明。
        opacity = sp.getFloat(KEY_OPACITY, 0.90f),
        // 默认铺满整个画面。
        areaPercent = sp.getFloat(KEY_AREA_PERCENT, 1f),
    ).normalized()

    fun save(settings: DanmakuSettings) {
        // Writing the normalized copy means a speed of 5.0 is stored as 2.0. offsetMs is not
        // written here, because offsets go through setOffset.
        val s = settings.normalized()
        sp.edit()
            .putBoolean(KEY_ENABLED, s.enabled)
            .putFloat(KEY_SPEED, s.speed)
            .putFloat(KEY_SIZE, s.sizeSp)
            .putBoolean(KEY_WHITE, s.unifiedWhite)
            .putInt(KEY_SOURCE, s.sourceIndex)
            .putFloat(KEY_OPACITY, s.opacity)
            .putFloat(KEY_AREA_PERCENT, s.areaPercent)
            .putString(KEY_WORDS, s.blockedWords.joinToString(WORD_SEPARATOR))
            .apply()
    }

    /**
     * 读取某部番的播放偏移（毫秒）；没调过就是 0。
     * vodId 为空白时返回 0。
     */
    fun offsetFor(vodId: String): Long {
        if (vodId.isBlank()) return 0L
        // Clamping again on read means a stored 9000 still comes back as 5000.
        return sp.getLong(OFFSET_KEY_PREFIX + vodId, 0L)
            .coerceIn(-DanmakuSettings.MAX_OFFSET_MS, DanmakuSettings.MAX_OFFSET_MS)
    }

    fun setOffset(vodId: String, offsetMs: Long) {
        if (vodId.isBlank()) return
        // For example, 8000 becomes 5000 and -7000 becomes -5000.
        val clamped = offsetMs.coerceIn(
            -DanmakuSettings.MAX_OFFSET_MS, DanmakuSettings.MAX_OFFSET_MS,
        )
        val editor = sp.edit()
        if (clamped == 0L) {
            // 归零直接删键：缺键即表示没调过。
            editor.remove(OFFSET_KEY_PREFIX + vodId)
        } else {
            editor.putLong(OFFSET_KEY_PREFIX + vodId, clamped)
        }
        editor.apply()
    }

    /** 添加屏蔽词：最多 50 条，每条最多 20 个字符，大小写不敏感去重。 */
    fun addBlockedWord(word: String) {
        // Newlines become spaces before the cut, so a word can never split on WORD_SEPARATOR.
        // Example: " Spoiler\nend " becomes "Spoiler end".
        val trimmed = word.trim().replace('\n', ' ').take(MAX_WORD_LENGTH)
        if (trimmed.isEmpty()) return
        val current = readWords().toMutableList()
        // The size limit is checked before the duplicate check. At 50 words, no word is added at
        // all.
        if (current.size >= MAX_WORDS) return
        if (current.any { it.equals(trimmed, ignoreCase = true) }) return
        current.add(trimmed)
        writeWords(current)
    }

    fun removeBlockedWord(word: String) {
        val trimmed = word.trim()
        if (trimmed.isEmpty()) return
        // Matching ignores case, so removing "abc" also removes a stored "ABC".
        writeWords(readWords().filterNot { it.equals(trimmed, ignoreCase = true) })
    }

    private fun readWords(): List<String> {
        // A missing key gives "", which splits to [""]. The empty-string filter then removes it,
        // leaving an empty list.
        val raw = sp.getString(KEY_WORDS, "").orEmpty()
        return raw.split(WORD_SEPARATOR)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            // 按小写去重，保留首次出现的写法。
            .distinctBy { it.lowercase() }
    }

    private fun writeWords(words: List<String>) {
        // take(MAX_WORDS) keeps only the first 50 entries, so older words survive and the rest are
        // dropped.
        sp.edit()
            .putString(KEY_WORDS, words.take(MAX_WORDS).joinToString(WORD_SEPARATOR))
            .apply()
    }

    private companion object {
        const val FILE_NAME = "xjk_danmaku"
        const val OFFSET_KEY_PREFIX = "offset_"
        const val KEY_ENABLED = "enabled"
        const val KEY_SPEED = "speed"
        const val KEY_SIZE = "size_sp"
        const val KEY_WHITE = "unified_white"
        const val KEY_SOURCE = "source_index"
        const val KEY_OPACITY = "opacity"
        const val KEY_AREA_PERCENT = "area_percent"
        const val KEY_WORDS = "blocked_words"
        // 屏蔽词以换行分隔存成一个字符串；添加时词里的换行已换成空格。
        const val WORD_SEPARATOR = "\n"
        const val MAX_WORDS = 50
        const val MAX_WORD_LENGTH = 20
    }
}
