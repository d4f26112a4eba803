package com.garvefen.kankan.core.data.account

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.garvefen.kankan.core.domain.AccountUser
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/**
 * 账号数据的 Preferences DataStore。
 */
internal val Context.accountDataStore by preferencesDataStore(name = "xjk_account")

/**
 * Persists the logged-in [AccountUser] and token in Jetpack DataStore
 * (Preferences backend).
 *
 * An I/O failure while reading is tolerated: the data falls back to empty
 * preferences, so [read] returns null and the UI sees the logged-out state.
 */
internal class AccountStore(
    context: Context,
    private val json: Json,
) {
    /**
     * The application context keeps this store from holding a shorter-lived context.
     */
    private val dataStore: DataStore<Preferences> = context.applicationContext.accountDataStore

    /**
     * Only IOException is turned into empty preferences; any other failure still reaches the
     * caller.
     */
    private val prefs: Flow<Preferences> =
        dataStore.data.catch { e ->
            if (e is IOException) emit(emptyPreferences()) else throw e
        }

    /** The stored session, or null when no token is stored. */
    suspend fun read(): StoredAccount? {
        val p = prefs.first()
        // A token of only whitespace counts as absent, so read() reports logged out.
        val token = p[KEY_TOKEN]?.trim().orEmpty()
        if (token.isEmpty()) return null
        // An unreadable user blob does not end the session: the token is kept and a default
        // AccountUser stands in.
        val user =
            p[KEY_USER]
                ?.let { raw ->
                    runCatching { json.decodeFromString<StoredUser>(raw).toDomain() }.getOrNull()
                }
                ?: AccountUser()
        // Prefer the dedicated username key; fall back to the user blob.
        val username = p[KEY_USERNAME]?.trim()?.ifBlank { null } ?: user.username
        return StoredAccount(
            token = token,
            user = user,
            username = username,
            lastSyncAtMs = p[KEY_LAST_SYNC_AT] ?: 0L,
        )
    }

    /** Persist a fresh login session. */
    suspend fun save(
        token: String,
        user: AccountUser,
    ) {
        dataStore.edit { prefs ->
            prefs[KEY_TOKEN] = token
            prefs[KEY_USER] = json.encodeToString(StoredUser.of(user))
            // A blank username leaves any earlier username key in place rather than erasing it, so
            // read() can still prefer it over the blob.
            if (user.username.isNotBlank()) prefs[KEY_USERNAME] = user.username
        }
    }

    /** Update only the stored user blob — the token stays. */
    suspend fun updateUser(user: AccountUser) {
        dataStore.edit { prefs ->
            prefs[KEY_USER] = json.encodeToString(StoredUser.of(user))
            if (user.username.isNotBlank()) prefs[KEY_USERNAME] = user.username
        }
    }

    /** Record the epoch-millis of the latest cloud sync. */
    suspend fun saveLastSync(atMs: Long) {
        dataStore.edit { it[KEY_LAST_SYNC_AT] = atMs }
    }

    /** Last-synced favorites baseline. Empty when never stored or unreadable. */
    suspend fun readFavoriteBaseline(): Set<String> {
        val raw = prefs.first()[KEY_FAVORITE_BASELINE] ?: return emptySet()
        if (raw.isBlank()) return emptySet()
        return runCatching { json.decodeFromString<List<String>>(raw) }
            .getOrDefault(emptyList())
            .filter { it.isNotBlank() }
            .toSet()
    }

    /** Replace the favorites baseline; blank ids are dropped, the rest stored sorted. */
    suspend fun saveFavoriteBaseline(ids: Set<String>) {
        // Unlike pending history deletes, an empty set is stored as "[]" rather than removed.
        // Sorting makes the text stable: {"b","a"} is stored as ["a","b"].
        dataStore.edit { it[KEY_FAVORITE_BASELINE] = json.encodeToString(ids.filter { s -> s.isNotBlank() }.sorted()) }
    }

    /** Read pending watch-history deletes (tombstones). */
    suspend fun readPendingHistoryDeletes(): Set<String> {
        val raw = prefs.first()[KEY_HISTORY_TOMBSTONES] ?: return emptySet()
        if (raw.isBlank()) return emptySet()
        return runCatching { json.decodeFromString<List<String>>(raw) }
            .getOrDefault(emptyList())
            .filter { it.isNotBlank() }
            .toSet()
    }

    suspend fun savePendingHistoryDeletes(ids: Set<String>) {
        dataStore.edit {
            // An empty set removes the key, but a set holding only blank ids still stores "[]";
            // both read back as empty.
            if (ids.isEmpty()) {
                it.remove(KEY_HISTORY_TOMBSTONES)
            } else {
                it[KEY_HISTORY_TOMBSTONES] =
                    json.encodeToString(ids.filter { uid -> uid.isNotBlank() }.sorted())
            }
        }
    }

    suspend fun clear() {
        // Removes all six keys in one edit, so no partial session survives.
        dataStore.edit { prefs ->
            prefs.remove(KEY_TOKEN)
            prefs.remove(KEY_USER)
            prefs.remove(KEY_USERNAME)
            prefs.remove(KEY_LAST_SYNC_AT)
            prefs.remove(KEY_FAVORITE_BASELINE)
            prefs.remove(KEY_HISTORY_TOMBSTONES)
        }
    }

    companion object {
        /**
         * These key names are the stored identity; renaming one leaves earlier values unread.
         */
        private val KEY_TOKEN = stringPreferencesKey("token")
        private val KEY_USER = stringPreferencesKey("user")
        private val KEY_USERNAME = stringPreferencesKey("username")
        private val KEY_LAST_SYNC_AT = longPreferencesKey("last_sync_at")
        private val KEY_FAVORITE_BASELINE = stringPreferencesKey("favorite_baseline")
        private val KEY_HISTORY_TOMBSTONES = stringPreferencesKey("history_tombstones")
    }
}
