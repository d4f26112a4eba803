/*
 * Persists per-title intro and outro seconds and switches in a private SharedPreferences file, one
 * key per value with vodId as suffix, and decides at playback time when to skip. Blank ids are
 * ignored on write and read back as zero seconds with both switches off. Seconds are clamped to
 * 0..MAX_SECONDS on both write and read. A switch that was never written defaults to on exactly
 * when its seconds are positive, so setting seconds alone enables the skip. introSkipTarget and
 * outroReached are pure checks; the caller supplies the position and alreadySkipped flag.
 */
package com.garvefen.kankan.core.player

import android.content.Context

/**
 * 片头 / 片尾时长按影片持久化。
 *
 * 按作品 vodId 存两个秒数 + 两个"开启"开关（片头/片尾分别有开关，
 * 可只关其一）；未设置取 0，开关默认视是否已设秒而定。
 */
class IntroOutroPrefs(context: Context) {

    private val sp =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** 取某作品的片头/片尾（秒）与开关；未设过秒时开关默认 false、秒为 0。 */
    fun get(vodId: String): IntroOutro {
        if (vodId.isBlank()) return IntroOutro(introEnabled = false, outroEnabled = false)
        // Normalizing on read keeps any stored out-of-range value within 0..900.
        val introSeconds = normalize(sp.getInt(introKey(vodId), 0))
        val outroSeconds = normalize(sp.getInt(outroKey(vodId), 0))
        return IntroOutro(
            introSeconds = introSeconds,
            outroSeconds = outroSeconds,
            introEnabled = sp.getBoolean(introEnabledKey(vodId), defaultEnabled(introSeconds)),
            outroEnabled = sp.getBoolean(outroEnabledKey(vodId), defaultEnabled(outroSeconds)),
        )
    }

    fun setIntro(vodId: String, seconds: Int) = writeInt(vodId, introKey(vodId), seconds)

    fun setOutro(vodId: String, seconds: Int) = writeInt(vodId, outroKey(vodId), seconds)

    /**
     * Switches are stored separately from seconds; writing one never changes the other.
     */
    fun setIntroEnabled(vodId: String, enabled: Boolean) =
        writeBool(vodId, introEnabledKey(vodId), enabled)

    fun setOutroEnabled(vodId: String, enabled: Boolean) =
        writeBool(vodId, outroEnabledKey(vodId), enabled)

    /** 清除某作品记录。 */
    fun clear(vodId: String) {
        if (vodId.isBlank()) return
        // All four keys are removed in one edit, after which get returns zero seconds with both
        // switches off.
        sp.edit()
            .remove(introKey(vodId)).remove(outroKey(vodId))
            .remove(introEnabledKey(vodId)).remove(outroEnabledKey(vodId))
            .apply()
    }

    private fun writeInt(vodId: String, key: String, seconds: Int) {
        if (vodId.isBlank()) return
        // Example: a value of 1,000 is stored as 900, and -5 is stored as 0.
        sp.edit().putInt(key, normalize(seconds)).apply()
    }

    private fun writeBool(vodId: String, key: String, value: Boolean) {
        if (vodId.isBlank()) return
        sp.edit().putBoolean(key, value).apply()
    }

    private fun introKey(vodId: String) = "intro_$vodId"
    private fun outroKey(vodId: String) = "outro_$vodId"
    private fun introEnabledKey(vodId: String) = "intro_enabled_$vodId"
    private fun outroEnabledKey(vodId: String) = "outro_enabled_$vodId"

    companion object {
        /** 设了秒时默认开启，没设默认关。 */
        fun defaultEnabled(seconds: Int): Boolean = seconds > 0

        /** 调节步长（秒）。 */
        const val STEP_SECONDS = 5

        /** 设定上限（秒）。 */
        const val MAX_SECONDS = 900

        fun normalize(seconds: Int): Int = seconds.coerceIn(0, MAX_SECONDS)

        /**
         * 该不该把播放位置跳到片头末尾（即跳过片头），该跳时返回目标位置（毫秒）。
         *
         * - [enabled]：关了"跳过片头"就永不跳。
         * - [alreadySkipped]：本次播放已跳过过一次就不再跳。
         * - 仅当位置大于 0 且严格小于片头时长才跳。
         * - 若总时长不超过片头长度加 1 秒，不跳。
         */
        fun introSkipTarget(
            positionMs: Long,
            durationMs: Long,
            introSeconds: Int,
            alreadySkipped: Boolean,
            enabled: Boolean = true,
        ): Long? {
            if (!enabled || alreadySkipped || introSeconds <= 0) return null
            // Multiplying by a Long keeps the product in Long range.
            val introMs = introSeconds * 1_000L
            // 片头几乎等于整片 → 不跳。
            if (durationMs > 0 && durationMs <= introMs + 1_000L) return null
            // Position 0 is excluded, as is any position from introMs onward. Example: position
            // 5,000 with a 90 s intro returns 90,000.
            return if (positionMs in 1 until introMs) introMs else null
        }

        /**
         * 是否已到达片尾起点。
         *
         * - [enabled]：关了"跳过片尾"就永不触发。
         * - [alreadySkipped]：本次播放已跳过过一次就不再触发。
         * - 片尾时长须小于总时长减 1 秒，否则不触发。
         * - 位置达到 `duration - outro` 即算到。
         */
        fun outroReached(
            positionMs: Long,
            durationMs: Long,
            outroSeconds: Int,
            alreadySkipped: Boolean,
            enabled: Boolean = true,
        ): Boolean {
            if (!enabled || alreadySkipped || outroSeconds <= 0 || durationMs <= 0) return false
            val outroMs = outroSeconds * 1_000L
            // 片尾 >= 总时长 - 1 秒 → 永不触发。
            if (outroMs >= durationMs - 1_000L) return false
            // Example: a 60 s outro on a 1,500,000 ms video triggers from position 1,440,000
            // onward.
            return positionMs >= durationMs - outroMs
        }

        /** 短格式说明片头/片尾设置，如"片头 90 秒 · 片尾 60 秒"；都未设为"未设置"。 */
        fun summaryOf(
            introSeconds: Int,
            introEnabled: Boolean,
            outroSeconds: Int,
            outroEnabled: Boolean,
        ): String {
            // A part with zero seconds is dropped whatever its switch says.
            val parts = listOfNotNull(
                introSeconds.takeIf { it > 0 }
                    ?.let { if (introEnabled) "片头 ${it} 秒" else "片头已关闭 · ${it} 秒" },
                outroSeconds.takeIf { it > 0 }
                    ?.let { if (outroEnabled) "片尾 ${it} 秒" else "片尾已关闭 · ${it} 秒" },
            )
            if (parts.isEmpty()) return "未设置"
            // The disabled wording already contains " · ", so any disabled part switches the
            // separator. Example: intro 90 off and outro 60 on gives "片头已关闭 · 90 秒；片尾 60 秒".
            val sep = if ((introSeconds > 0 && !introEnabled) ||
                (outroSeconds > 0 && !outroEnabled)
            ) {
                "；"
            } else {
                " · "
            }
            return parts.joinToString(sep)
        }

        private const val FILE = "xjk_intro_outro"
    }
}
