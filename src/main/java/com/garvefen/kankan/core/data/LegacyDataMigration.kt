/*
 * Reads the current history and favorite entries once and copies them into one list of
 * LegacyRecord. It writes that list as JSON to a timestamped file in the app's files directory,
 * then removes each entry by video id and sets a boolean in SharedPreferences. The flag is checked
 * first, so once it is set, later calls return without touching either repository. A throw before
 * markDone leaves the flag unset, so the next call starts over from the beginning.
 */
package com.garvefen.kankan.core.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.garvefen.kankan.core.domain.FavoriteRepository
import com.garvefen.kankan.core.domain.HistoryRepository
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 一次性清理旧的本地历史 / 收藏：先把全部记录归档为私有目录下的 JSON 备份，再逐条删除，
 * 最后在 SharedPreferences 中标记完成。
 *
 * 幂等：已标记完成就直接跳过。失败只记录日志，不向外抛出。
 */
class LegacyDataMigration(
    context: Context,
    private val historyRepository: HistoryRepository,
    private val favoritesRepository: FavoriteRepository,
    private val json: Json,
) {

    /**
     * The application context is stored instead of the passed one, and serves both the preferences
     * and filesDir.
     */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    suspend fun runIfNeeded() {
        if (prefs.getBoolean(KEY_DONE, false)) return
        try {
            // first() takes only the flow's current value instead of collecting it, so the method
            // can finish.
            val history = historyRepository.observeAll().first()
            val favorites = favoritesRepository.observeAll().first()

            // 本地一条都没有 → 直接标记完成，之后不再读库。
            if (history.isEmpty() && favorites.isEmpty()) {
                markDone()
                return
            }

            // Capacity is preset to the combined count, e.g. 3 history plus 2 favorites gives 5
            // slots.
            val records = ArrayList<LegacyRecord>(history.size + favorites.size)
            history.forEach {
                records += LegacyRecord(
                    kind = "history",
                    videoId = it.video.id,
                    title = it.video.title,
                    poster = it.video.poster,
                    sourceKey = it.sourceKey,
                    episodeIndex = it.episodeIndex,
                    positionMs = it.positionMs,
                    durationMs = it.durationMs,
                    updatedAt = it.updatedAt,
                )
            }
            // Favorite records keep the defaults: empty sourceKey, episodeIndex 1, and zero
            // position and duration.
            favorites.forEach {
                records += LegacyRecord(
                    kind = "favorite",
                    videoId = it.video.id,
                    title = it.video.title,
                    poster = it.video.poster,
                    updatedAt = it.updatedAt,
                )
            }

            // 1) 归档到私有目录 JSON（兜底保险，写不进去也不阻断清理）
            val backupFile = File(appContext.filesDir, "legacy-backup-${System.currentTimeMillis()}.json")
            // A failed write is only logged, so the deletions below still run without a backup.
            runCatching { backupFile.writeText(json.encodeToString(records)) }
                .onFailure { Log.w(TAG, "备份旧数据失败（不影响清理）", it) }

            // 2) 逐条删除旧的历史与收藏（单条删除失败忽略）
            history.forEach { runCatching { historyRepository.remove(it.video.id) } }
            // Errors from single removals are swallowed, and the flag is still set afterwards, so
            // entries that failed to delete are not tried again.
            favorites.forEach { runCatching { favoritesRepository.remove(it.video.id) } }

            markDone()
            Log.i(TAG, "旧数据已归档：${records.size} 条 → ${backupFile.name}")
        } catch (t: Throwable) {
            // The flag stays unset here, so the whole read, backup and delete sequence repeats on
            // the next call.
            Log.w(TAG, "迁移旧数据失败", t)
        }
    }

    /**
     * apply() writes to disk asynchronously, but later getBoolean calls on the same prefs already
     * see true.
     */
    private fun markDone() = prefs.edit().putBoolean(KEY_DONE, true).apply()

    /** 旧数据归档记录：统一形态，history/favorite 由 [kind] 区分。 */
    @Serializable
    private data class LegacyRecord(
        val kind: String,
        val videoId: String,
        val title: String,
        val poster: String = "",
        val sourceKey: String = "",
        val episodeIndex: Int = 1,
        val positionMs: Long = 0,
        val durationMs: Long = 0,
        val updatedAt: Long = 0,
    )

    private companion object {
        private const val TAG = "LegacyDataMigration"
        private const val PREFS = "hive_migration"
        // Any other key name reads as the default false, so the migration would run again.
        private const val KEY_DONE = "legacy_cleared_v2"
    }
}
