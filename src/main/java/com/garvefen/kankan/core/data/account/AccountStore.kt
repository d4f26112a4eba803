package com.garvefen.kankan.core.data.account

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * 账号数据的 Preferences DataStore。
 */
internal val Context.accountDataStore by preferencesDataStore(name = "xjk_account")
