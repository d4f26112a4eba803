/*
 * Stores the app's settings in a Preferences DataStore and exposes them as flows of AppSettings.
 * Each field is clamped both when it is read and when it is written, so out-of-range stored values
 * never reach callers. All reads go through prefs, and settings, playSpeed and autoPlayNext are
 * derived from that one flow. Writes go through dataStore.edit; update rebuilds AppSettings from
 * the current preferences inside the same edit before writing every field back. Per-video speeds
 * are kept apart as a JSON map under one string key, which writeAll leaves as it is.
 */
package com.garvefen.kankan.core.data.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.garvefen.kankan.core.domain.AppSettings
import com.garvefen.kankan.core.domain.SettingsRepository
import com.garvefen.kankan.core.domain.ThemeMode
import com.garvefen.kankan.core.domain.normalizeDownloadConcurrency
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.IOException

/**
 * 基于 DataStore（Preferences）的设置存储实现。
 *
 * 后台播放设置在 DataStore 中缺失时，回退读取旧版 SharedPreferences 中的值。
 */
class SettingsRepositoryImpl(
    context: Context,
    private val json: Json = Json { ignoreUnknownKeys = true },
) : SettingsRepository {

    private companion object {
        const val TAG = "SettingsRepository"

        /** 旧版 SharedPreferences 文件名。 */
        const val LEGACY_PROFILE = "xjk_local_profile"
        /**
         * Key read from the legacy file when the DataStore has no background-play value; if it is
         * also missing there, the result is false.
         */
        const val LEGACY_BACKGROUND_PLAY = "background_play"

        /** 默认播放倍速。 */
        const val DEFAULT_SPEED = 1.0f
        /**
         * Applied with coerceIn on every read and write of a speed, so a stored 5.0 comes back as
         * 4.0 and a requested 0.1 is saved as 0.25.
         */
        const val MIN_SPEED = 0.25f
        const val MAX_SPEED = 4.0f

        /** 磁盘缓存上限（MB）。 */
        const val MAX_DISK_CACHE_MB = 8192

        /** 记住每个视频倍速的条目上限（防止无限膨胀）。 */
        const val MAX_REMEMBERED_VIDEOS = 200

        /**
         * These names are the persisted identifiers; if one is renamed, existing stored values are
         * no longer found and that field falls back to its default.
         */
        val KEY_PLAY_SPEED = floatPreferencesKey("play_speed")
        val KEY_AUTO_PLAY_NEXT = booleanPreferencesKey("auto_play_next")
        val KEY_REMEMBER_SPEED = booleanPreferencesKey("remember_speed_per_video")
        val KEY_AUTO_SWITCH_SOURCE = booleanPreferencesKey("auto_switch_source")
        val KEY_DISK_CACHE_MB = intPreferencesKey("disk_cache_mb")
        val KEY_PRELOAD_SECONDS = intPreferencesKey("preload_seconds")
        val KEY_SHOW_BATTERY = booleanPreferencesKey("show_battery")
        val KEY_SHOW_CLOCK = booleanPreferencesKey("show_clock")
        val KEY_WIFI_ONLY_PLAY = booleanPreferencesKey("wifi_only_play")
        val KEY_WIFI_ONLY_DOWNLOAD = booleanPreferencesKey("wifi_only_download")
        val KEY_THEME = stringPreferencesKey("theme_mode")
        val KEY_SHOW_SCORE = booleanPreferencesKey("show_douban_score")
        val KEY_CAST_RELAY = booleanPreferencesKey("cast_relay_default")
        val KEY_BACKGROUND_PLAY = booleanPreferencesKey("background_play")
        val KEY_DOWNLOAD_CONCURRENT = intPreferencesKey("download_concurrent")
        /** 记住的"每个视频倍速"以 JSON 字符串存储（videoId -> speed）。 */
        val KEY_VIDEO_SPEEDS = stringPreferencesKey("video_speeds")
    }

    // Both the DataStore and the legacy SharedPreferences are obtained from this application
    // context.
    private val appContext = context.applicationContext
    private val dataStore: DataStore<Preferences> = appContext.settingsDataStore
    /** 同步读取旧版 SharedPreferences（仅本机补齐缺失键用）。 */
    private val legacyProfile: SharedPreferences =
        appContext.getSharedPreferences(LEGACY_PROFILE, Context.MODE_PRIVATE)

    // An IOException becomes a single empty Preferences, so every field takes its default and
    // background play still falls back to the legacy file; any other exception is rethrown to
    // collectors.
    private val prefs: Flow<Preferences> = dataStore.data.catch { e ->
        if (e is IOException) {
            Log.w(TAG, "读取设置失败，使用默认值", e)
            emit(emptyPreferences())
        } else throw e
    }

    override val settings: Flow<AppSettings> = prefs.map { it.toAppSettings() }

    override val playSpeed: Flow<Float> = settings.map { it.playSpeed }

    override val autoPlayNext: Flow<Boolean> = settings.map { it.autoPlayNext }

    // The transform receives the state stored at edit time, not a cached flow value. Because
    // writeAll sets every key, a field that was absent becomes explicit after the first update,
    // and from then on background play no longer consults the legacy file.
    override suspend fun update(transform: (AppSettings) -> AppSettings) {
        dataStore.edit { preferences ->
            val next = transform(preferences.toAppSettings())
            preferences.writeAll(next)
        }
    }

    override suspend fun setPlaySpeed(speed: Float) {
        val safe = speed.coerceIn(MIN_SPEED, MAX_SPEED)
        dataStore.edit { it[KEY_PLAY_SPEED] = safe }
    }

    override suspend fun setAutoPlayNext(enabled: Boolean) {
        dataStore.edit { it[KEY_AUTO_PLAY_NEXT] = enabled }
    }

    // Returns null for a blank id or an id with no stored entry; it reads a single snapshot
    // through first().
    override suspend fun speedForVideo(vodId: String): Float? {
        if (vodId.isBlank()) return null
        return readSpeedMap(prefs.first())[vodId]
    }

    override suspend fun setSpeedForVideo(vodId: String, speed: Float) {
        if (vodId.isBlank()) return
        val safe = speed.coerceIn(MIN_SPEED, MAX_SPEED)
        dataStore.edit { preferences ->
            val map = readSpeedMap(preferences).toMutableMap()
            // Removing first moves the id to the end of the map's insertion order; re-putting an
            // existing key alone would keep its old position.
            map.remove(vodId)
            map[vodId] = safe
            // 按最近设置的顺序排列，至多保留 MAX_REMEMBERED_VIDEOS 条（最早的先淘汰）。
            val trimmed = map.entries.toList().takeLast(MAX_REMEMBERED_VIDEOS)
                .associate { it.key to it.value }
            preferences[KEY_VIDEO_SPEEDS] = json.encodeToString(trimmed)
        }
    }

    // Absent keys take the defaults shown, then ranges are clamped: a stored preload of 0 reads as
    // 1, 300 as 120, and a disk cache of -5 as 0.
    private fun Preferences.toAppSettings(): AppSettings = AppSettings(
        playSpeed = (this[KEY_PLAY_SPEED] ?: DEFAULT_SPEED).coerceIn(MIN_SPEED, MAX_SPEED),
        autoPlayNext = this[KEY_AUTO_PLAY_NEXT] ?: true,
        rememberSpeedPerVideo = this[KEY_REMEMBER_SPEED] ?: false,
        autoSwitchSource = this[KEY_AUTO_SWITCH_SOURCE] ?: true,
        diskCacheLimitMb = (this[KEY_DISK_CACHE_MB] ?: 0).coerceIn(0, MAX_DISK_CACHE_MB),
        preloadSeconds = (this[KEY_PRELOAD_SECONDS] ?: 120).coerceIn(1, 120),
        showBattery = this[KEY_SHOW_BATTERY] ?: false,
        showClock = this[KEY_SHOW_CLOCK] ?: false,
        wifiOnlyPlay = this[KEY_WIFI_ONLY_PLAY] ?: false,
        wifiOnlyDownload = this[KEY_WIFI_ONLY_DOWNLOAD] ?: false,
        themeMode = ThemeMode.fromKey(this[KEY_THEME]),
        showDoubanScore = this[KEY_SHOW_SCORE] ?: true,
        castRelayDefault = this[KEY_CAST_RELAY] ?: false,
        backgroundPlay = this[KEY_BACKGROUND_PLAY]
            ?: legacyProfile.getBoolean(LEGACY_BACKGROUND_PLAY, false),
        downloadConcurrent = normalizeDownloadConcurrency(this[KEY_DOWNLOAD_CONCURRENT] ?: 5),
    )

    // Mirrors the clamps in toAppSettings so that whatever the transform returns is stored within
    // the same ranges; the theme is stored by its enum name.
    private fun MutablePreferences.writeAll(next: AppSettings) {
        this[KEY_PLAY_SPEED] = next.playSpeed.coerceIn(MIN_SPEED, MAX_SPEED)
        this[KEY_AUTO_PLAY_NEXT] = next.autoPlayNext
        this[KEY_REMEMBER_SPEED] = next.rememberSpeedPerVideo
        this[KEY_AUTO_SWITCH_SOURCE] = next.autoSwitchSource
        this[KEY_DISK_CACHE_MB] = next.diskCacheLimitMb.coerceIn(0, MAX_DISK_CACHE_MB)
        this[KEY_PRELOAD_SECONDS] = next.preloadSeconds.coerceIn(1, 120)
        this[KEY_SHOW_BATTERY] = next.showBattery
        this[KEY_SHOW_CLOCK] = next.showClock
        this[KEY_WIFI_ONLY_PLAY] = next.wifiOnlyPlay
        this[KEY_WIFI_ONLY_DOWNLOAD] = next.wifiOnlyDownload
        this[KEY_THEME] = next.themeMode.name
        this[KEY_SHOW_SCORE] = next.showDoubanScore
        this[KEY_CAST_RELAY] = next.castRelayDefault
        this[KEY_BACKGROUND_PLAY] = next.backgroundPlay
        this[KEY_DOWNLOAD_CONCURRENT] = normalizeDownloadConcurrency(next.downloadConcurrent)
        // 保留 videoSpeeds 原样（由 setSpeedForVideo 维护）。
    }

    // A missing key and JSON that fails to decode both yield an empty map, because runCatching
    // swallows the decode error.
    private fun readSpeedMap(preferences: Preferences): Map<String, Float> {
        val raw = preferences[KEY_VIDEO_SPEEDS] ?: return emptyMap()
        return runCatching {
            json.decodeFromString<Map<String, Float>>(raw)
        }.getOrDefault(emptyMap())
    }
}
