package com.garvefen.kankan.core.watchtogether

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import kotlin.random.Random

/** Persists the local display nickname for watch-together rooms.
 * 持久化一起看房间的本地昵称。
 */
class NicknameStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Blank or whitespace-only stored values count as absent, so getOrCreate derives a fresh
     * nickname instead of returning "".
     */
    fun current(): String? = prefs.getString(KEY_NICKNAME, null)?.trim()?.takeIf { it.isNotEmpty() }

    /** Returns the saved nickname, or derives and saves `{account}` / `游客XXXX`.
     * 返回已保存昵称；否则派生并保存 `{账号}` / `游客XXXX`。
     */
    fun getOrCreate(accountName: String?, randomDigits: () -> String = { randomFourDigits() }): String =
        current() ?: resolveDefaultNickname(
            stored = null,
            accountName = accountName,
            randomDigits = randomDigits(),
        ).also(::save)

    fun save(nickname: String) {
        val clean = nickname.trim()
        // A blank nickname is ignored and leaves any earlier value in place.
        if (clean.isEmpty()) return
        prefs.edit().putString(KEY_NICKNAME, clean).apply()
    }

    companion object {
        const val FILE_NAME = "xjk_watch_together"
        const val KEY_NICKNAME = "nickname"

        /**
         * Locale.ROOT keeps ASCII digits, and the result is always four digits from 0000 to 9999.
         */
        fun randomFourDigits(): String = String.format(Locale.ROOT, "%04d", Random.nextInt(10000))
    }
}

/** Resolves a nickname: the stored one, then the account name, then `游客` plus four digits.
 * 解析昵称：优先已保存昵称，其次账号名，最后为 `游客` 加四位数字。
 */
fun resolveDefaultNickname(stored: String?, accountName: String?, randomDigits: String): String {
    val saved = stored?.trim()?.takeIf { it.isNotEmpty() }
    if (saved != null) return saved

    val account = accountName?.trim()?.takeIf { it.isNotEmpty() }
    if (account != null) return account

    // Non-digits are dropped, extra digits are cut and short input is left-padded: "7a" gives
    // "游客0007" and "123456" gives "游客1234".
    val digits = randomDigits.trim().filter { it.isDigit() }.take(4).padStart(4, '0')
    return "游客$digits"
}
