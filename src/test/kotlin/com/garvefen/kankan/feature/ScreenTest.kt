package com.garvefen.kankan.feature

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.garvefen.kankan.core.data.DataModule
import com.garvefen.kankan.core.data.LegacyDataMigration
import com.garvefen.kankan.core.data.account.accountDataStore
import com.garvefen.kankan.core.data.local.settingsDataStore
import com.garvefen.kankan.core.network.EndpointSettings
import com.garvefen.kankan.di.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import stubs.HiveApi

/** A screen test host: the app's container, built as XjkApp builds it, with the video API at [HiveApi]. */
abstract class ScreenTest {
    @get:Rule
    val compose = createComposeRule()
    protected val context: Application = ApplicationProvider.getApplicationContext()
    protected val api = HiveApi().start()
    protected lateinit var container: AppContainer

    @Before
    fun buildContainer() {
        context.getSharedPreferences(EndpointSettings.PREFS, 0).edit().putString(DataModule.KEY_API_BASE, api.base).commit()
        // The DataStores live as long as the JVM: start from a fresh install, not an earlier test's session or settings.
        runBlocking { context.accountDataStore.edit { it.clear() }; context.settingsDataStore.edit { it.clear() } }
        container = AppContainer(context)
        // A returning user: the one-off legacy clean-up has run, so it leaves the records a test adds alone.
        runBlocking { LegacyDataMigration(context, container.history, container.favorites, container.json).runIfNeeded() }
    }

    @After
    fun closeContainer() {
        container.close()
        api.close()
    }

    protected fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    protected fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }

    protected fun waitGone(text: String) = compose.waitUntil(10_000) { !shown(text) }
}
