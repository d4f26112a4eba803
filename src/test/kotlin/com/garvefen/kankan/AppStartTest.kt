/*
 * Robolectric tests of application start-up. The first runs under XjkApp and checks the app
 * singleton, the empty download list and where the image loader keeps its disk cache. The second
 * builds AppContainer twice over the same app storage, to check that the second build restores the
 * session and migrates the history saved through the first. It polls through waitFor because
 * restore and migration finish after the constructor returns.
 */
package com.garvefen.kankan

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import coil3.SingletonImageLoader
import com.garvefen.kankan.core.data.account.AccountStore
import com.garvefen.kankan.core.domain.AccountUser
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.WatchRecord
import com.garvefen.kankan.di.AppContainer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppStartTest {

    /**
     * Reads once, then reads again every 50 ms until done accepts the value, and fails with the
     * last value read after 10 seconds; runBlocking lets read be a suspend call inside a plain
     * test.
     */
    private fun <T> waitFor(what: String, read: suspend () -> T, done: (T) -> Boolean): T = runBlocking {
        val deadline = System.currentTimeMillis() + 10_000
        var value = read()
        while (!done(value)) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what: $value" }
            Thread.sleep(50)
            value = read()
        }
        value
    }

    @Test
    @Config(application = XjkApp::class)
    fun startBuildsTheContainerAndTheImageLoader() {
        val app = ApplicationProvider.getApplicationContext<XjkApp>()
        assertSame(app, XjkApp.instance)
        assertTrue(app.container.downloads.tasks.value.isEmpty())
        // The disk cache directory must lie under cacheDir, so cached images live in the app's
        // cache directory.
        assertTrue(SingletonImageLoader.get(app).diskCache!!.directory.toString().startsWith(app.cacheDir.path))
    }

    @Test
    fun theContainerMigratesLegacyDataAndRestoresTheSession() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val first = AppContainer(app)
        runBlocking {
            first.history.upsert(WatchRecord(Video("v1", "One"), positionMs = 9_000))
            AccountStore(app, first.json).save("tok-1", AccountUser(userId = 7, username = "mei"))
        }
        first.close()
        // The next start: the container restores the session and migrates the old records once.
        val next = AppContainer(app)
        val state = waitFor("session restore", { next.account.state.value }) { it.loggedIn }
        assertEquals("mei", state.accountId)
        assertEquals("tok-1", next.authTokens.current())
        // Migration empties the restored history and leaves a legacy-backup- file in filesDir,
        // which is checked next.
        waitFor("legacy migration", { next.history.observeAll().first() }) { it.isEmpty() }
        assertTrue(app.filesDir.listFiles()!!.any { it.name.startsWith("legacy-backup-") })
        next.close()
    }
}
