/*
 * Checks UpdateController's check-and-install flow against an UpdateServer that serves named
 * manifests and an APK. pointAt stores a manifest URL under KEY_UPDATE_URL in the EndpointSettings
 * prefs, then a check runs and the test waits on the controller's state flow. After an Available
 * manifest, a download with the right MD5 reaches Installing and sends a session status broadcast
 * to ApkInstallReceiver. A bad MD5 ends in Error with nothing left under files/updates. A silent
 * check against a missing manifest makes one request and leaves the state Idle.
 */
package com.garvefen.kankan.core.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.garvefen.kankan.core.network.EndpointSettings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateControllerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val server = UpdateServer()
    /**
     * One scope shared with the controller; tearDown cancels it before closing the server.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Built as AppContainer builds it.
    private val controller = UpdateController(context, scope, Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; explicitNulls = false })

    @After
    fun tearDown() {
        scope.cancel()
        server.close()
    }

    private fun pointAt(name: String) {
        // commit() writes synchronously, so the controller reads the new URL on its next check.
        context.getSharedPreferences(EndpointSettings.PREFS, 0).edit()
            .putString(UpdateController.KEY_UPDATE_URL, server.manifestUrl(name)).commit()
    }

    private fun awaitState(done: (UpdateUiState) -> Boolean): UpdateUiState =
        runBlocking { withTimeout(10_000) { controller.state.first(done) } }

    private fun checkAgainst(name: String): UpdateUiState {
        pointAt(name)
        controller.checkManually()
        // Idle and Checking are passed over because the check may not have started, or may still
        // be running, when collection begins.
        return awaitState { it !is UpdateUiState.Idle && it !is UpdateUiState.Checking }
    }

    @Test
    fun manualCheckFindsNewerVersionAndReportsLatestForSameVersion() {
        val available = checkAgainst("newer") as UpdateUiState.Available
        // The newer manifest carries versionCode 23 and two notes; the same-version manifest
        // yields Latest with version 2.0.2.
        assertEquals(23, available.manifest.versionCode)
        assertEquals(listOf("修复播放问题", "优化下载"), available.manifest.notesList)
        assertEquals(UpdateUiState.Latest("2.0.2"), checkAgainst("same"))
    }

    @Test
    fun downloadVerifiesApkAndCommitsInstallSession() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val manifest = (checkAgainst("newer") as UpdateUiState.Available).manifest
        controller.downloadAndInstall(manifest)
        val installing = awaitState { it is UpdateUiState.Installing || it is UpdateUiState.Error }
        assertTrue(installing.toString(), installing is UpdateUiState.Installing)
        // The file at apkPath must hash to the MD5 the server published.
        assertEquals(server.apkMd5, UpdateLogic.md5Of(File((installing as UpdateUiState.Installing).apkPath)))

        // The committed session's status goes to ApkInstallReceiver, with the APK's path.
        val deadline = System.currentTimeMillis() + 5_000
        // Polls the broadcasts Robolectric recorded for up to 5 s, keeping only those addressed to
        // ApkInstallReceiver; exactly one must arrive and carry apkPath.
        fun sent() = shadowOf(context).broadcastIntents.filter { it.component?.className == ApkInstallReceiver::class.java.name }
        while (sent().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(installing.apkPath, sent().single().getStringExtra(ApkInstallReceiver.EXTRA_APK_PATH))
    }

    @Test
    fun wrongMd5GivesErrorAndKeepsNoApk() {
        val manifest = (checkAgainst("bad-md5") as UpdateUiState.Available).manifest
        controller.downloadAndInstall(manifest)
        val error = awaitState { it is UpdateUiState.Error } as UpdateUiState.Error
        // After a failed check no file is kept; orEmpty covers listFiles returning null when the
        // updates directory does not exist.
        assertEquals("安装包校验失败（MD5 不一致），请重试", error.message)
        assertTrue(File(context.filesDir, "updates").listFiles().orEmpty().isEmpty())
    }

    @Test
    fun failedSilentCheckStaysQuiet() {
        pointAt("missing")
        controller.checkSilently()
        val deadline = System.currentTimeMillis() + 10_000
        // Waits for the first request, then 300 ms more so that a late state change would show
        // before the Idle assertion.
        while (server.requests.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        Thread.sleep(300)
        assertEquals(listOf("/update/missing.json"), server.requests)
        assertEquals(UpdateUiState.Idle, controller.state.value)
    }
}
