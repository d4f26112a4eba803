@file:JvmName("SettingsRepositoryImplKt")

package com.garvefen.kankan.core.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Preferences DataStore 单例（文件名 `xjk_settings`），供 [SettingsRepositoryImpl] 读写。
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "xjk_settings")
