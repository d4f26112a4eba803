/*
 * Exercises HiveAccountRepository against a local HiveApi server, wired to DataModule's history,
 * favorites and token store as the app wires it. setUp stores the server base under KEY_API_BASE
 * before DataModule.create. Several tests build a second DataLayer over the same files to act as a
 * restart or as another device. The tests cover login state and tokens, the kind of each refusal,
 * upload and sync, history deletes left pending after a server error, and restoring a saved
 * session.
 */
package com.garvefen.kankan.core.data.account

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.garvefen.kankan.core.data.DataLayer
import com.garvefen.kankan.core.data.DataModule
import com.garvefen.kankan.core.domain.AccountException
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.WatchRecord
import com.garvefen.kankan.core.network.EndpointSettings
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import mockwebserver3.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.HiveApi

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HiveAccountRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; explicitNulls = false }
    /**
     * Passed to the repository for its background uploads; tearDown cancels it before closing the
     * server.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val api = HiveApi().start()
    private lateinit var data: DataLayer

    @Before
    fun setUp() {
        // Committed before DataModule.create so that the layer it builds talks to this server.
        context.getSharedPreferences(EndpointSettings.PREFS, 0).edit().putString(DataModule.KEY_API_BASE, api.base).commit()
        data = DataModule.create(context, json)
    }

    @After
    fun tearDown() {
        scope.cancel()
        api.close()
    }

    /** As AppContainer builds it. */
    private fun account(layer: DataLayer = data) =
        HiveAccountRepository(context, layer.hive.account, json, layer.history, layer.favorites, scope, layer.authTokens)

    /**
     * Fails if call returns normally and checks the kind of any AccountException it throws; other
     * exceptions propagate and fail the test.
     */
    private suspend fun expectKind(kind: AccountException.Kind, call: suspend () -> Unit) {
        try {
            call()
            fail("expected $kind")
        } catch (e: AccountException) {
            assertEquals(kind, e.kind)
        }
    }

    @Test
    fun registerLogInFetchAndLogOut() = runBlocking {
        val repo = account()
        repo.register("mei", "pw1")
        repo.logout()
        assertFalse(repo.state.value.loggedIn)
        // logout clears the shared token store as well as the repository state.
        assertNull(data.authTokens.current())

        val user = repo.login("mei", "pw1")
        assertEquals("mei", user.username)
        assertTrue(repo.state.value.loggedIn)
        // The token travels on the next call: the server knows who asks.
        assertEquals("mei", repo.fetch().username)

        repo.logout()
        assertNull(data.authTokens.current())
        expectKind(AccountException.Kind.NotLoggedIn) { repo.fetch() }
    }

    @Test
    fun refusalsCarryTheirKind() = runBlocking {
        val repo = account()
        repo.register("li", "old")
        expectKind(AccountException.Kind.Credential) { repo.register("li", "other") }
        expectKind(AccountException.Kind.Credential) { repo.login("li", "wrong") }

        // changePassword acts on the session from register, which the refused register and login
        // above did not end.
        repo.changePassword("new")
        expectKind(AccountException.Kind.Credential) { repo.login("li", "old") }
        repo.login("li", "new")

        // A token the server no longer knows is an expired session.
        data.authTokens.update("stale")
        expectKind(AccountException.Kind.Expired) { repo.fetch() }
    }

    @Test
    fun uploadThenSyncOnAFreshStoreBringsThemBack() = runBlocking {
        val repo = account()
        repo.register("wu", "pw")
        val video = Video(id = "101", title = "Sample")
        data.history.upsert(WatchRecord(video = video, episodeIndex = 2, positionMs = 42_000L, episodeUrl = "ep-2"))
        data.favorites.toggle(video)
        repo.upload()

        // Another device: empty local stores, same account.
        listOf("watch_history.json", "favorites.json").forEach { File(context.filesDir, it).delete() }
        val fresh = DataModule.create(context, json)
        val other = account(fresh)
        other.login("wu", "pw")
        // The expected 2 matches the one history record plus the one favourite that were uploaded.
        assertEquals(2L, other.syncNow())
        val record = fresh.history.find("101")!!
        assertEquals(2, record.episodeIndex)
        assertEquals(42_000L, record.positionMs)
        assertEquals(setOf("101"), fresh.favorites.observeIds().first())
        assertTrue(other.state.value.lastSyncAtMs > 0)
    }

    @Test
    fun aHistoryDeleteThatFailsStaysPendingAndItsCloudRecordIsNotMergedBack() = runBlocking {
        val repo = account()
        repo.register("qian", "pw")
        data.history.upsert(WatchRecord(video = Video(id = "101", title = "Sample")))
        repo.upload()
        // Every deleteHistory call now answers 500, so the remove below cannot reach the server.
        api.routes["/api/ex/v3/user/deleteHistory"] = { MockResponse.Builder().code(500).build() }
        data.history.remove("101")
        val pending = AccountStore(context, json)
        // The failed delete is recorded in AccountStore's pending set asynchronously, so the test
        // polls a separate AccountStore over the same files.
        withTimeout(10_000) { while (pending.readPendingHistoryDeletes() != setOf("101")) delay(20) }
        repo.syncNow()
        // The cloud still holds 101, yet syncNow must not merge it back while its delete is
        // pending.
        assertNull(data.history.find("101"))
        assertEquals(setOf("101"), api.accounts.historyIds("qian"))

        api.routes.remove("/api/ex/v3/user/deleteHistory")
        // With the route restored, this sync sends the pending delete and clears the pending set.
        repo.syncNow()
        assertEquals(emptySet<String>(), api.accounts.historyIds("qian"))
        assertEquals(emptySet<String>(), pending.readPendingHistoryDeletes())
    }

    @Test
    fun aDeleteThatArrivesTogetherWithAnAddDuringAnUploadIsStillSent() = runBlocking {
        val repo = account()
        repo.register("sun", "pw")
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Holds the first syncHistory request until release, then lets the API's account model
        // answer it.
        api.routes["/api/ex/v3/user/syncHistory"] = { r -> entered.countDown(); release.await(); api.accounts.respond(r)!! }
        data.history.upsert(WatchRecord(video = Video(id = "101", title = "Sample")))
        // The automatic upload of 101 is held while an add and a remove land as one change.
        assertTrue(entered.await(10, TimeUnit.SECONDS))
        data.history.upsert(WatchRecord(video = Video(id = "201", title = "Other")))
        data.history.remove("101")
        release.countDown()
        withTimeout(10_000) { while ("201" !in api.accounts.historyIds("sun")) delay(20) }
        // The cloud must end with only 201: the delete of 101 is still sent after the held upload
        // finishes.
        assertEquals(setOf("201"), api.accounts.historyIds("sun"))
    }

    @Test
    fun restoreBringsBackTheSavedSession() = runBlocking {
        account().register("zhao", "pw")
        val restarted = DataModule.create(context, json)
        val repo = account(restarted)
        // A fresh DataLayer starts logged out; only restore reads the saved session back.
        assertFalse(repo.state.value.loggedIn)
        repo.restore()
        assertTrue(repo.state.value.loggedIn)
        assertEquals("zhao", repo.state.value.accountId)
        assertEquals("zhao", repo.fetch().username)
    }
}
