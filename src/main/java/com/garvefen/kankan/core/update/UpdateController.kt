/*
 * Checks a remote JSON manifest for a newer build, downloads the APK into app-private storage,
 * hands it to the system installer, and publishes each step as an UpdateUiState on a StateFlow. A
 * check runs check → checkUpdate → fetchManifest, which tries the configured URL and, for a Gitee
 * raw link, a second contents-API address. A download runs downloadAndInstall → download →
 * prepareAndInstall → install. install tries a PackageInstaller session or the intent installer,
 * and a watchdog falls back to the intent installer. Results come back through UpdateInstallBus
 * into handleInstallEvent, and onAppResumed reconciles state when the user returns; the flag and
 * manifest/APK fields are plain vars, with no locking, shared by all of these paths.
 */
package com.garvefen.kankan.core.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.garvefen.kankan.BuildConfig
import com.garvefen.kankan.core.network.EndpointSettings
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The default arguments tie the version comparison to the running build and give the controller
 * its own HTTP client. init starts collecting on scope at once, so scope must be active when the
 * controller is built.
 */
class UpdateController(
    private val context: Context,
    private val scope: CoroutineScope,
    private val json: Json,
    private val currentVersionCode: Int = BuildConfig.VERSION_CODE,
    private val currentVersionName: String = BuildConfig.VERSION_NAME,
    private val client: OkHttpClient = createHttpClient(),
) {
    /**
     * Used everywhere instead of context, so an Activity passed as context is not kept referenced
     * by the controller.
     */
    private val appContext: Context = context.applicationContext

    /** 更新清单地址：设置项 [KEY_UPDATE_URL]，缺省为 [BuildConfig.UPDATE_JSON_URL]；每次使用时读取。 */
    private val jsonUrl: String
        get() = EndpointSettings(appContext).get(KEY_UPDATE_URL, BuildConfig.UPDATE_JSON_URL)

    /**
     * Single output of the controller: every public method reports its outcome only by writing
     * here.
     */
    private val _state = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    /**
     * Set before a check's coroutine launches and cleared in checkUpdate's finally, so at most one
     * manifest fetch runs at a time.
     */
    private var checking = false
    /**
     * Same guard for downloadAndInstall; cleared in its finally whether the download succeeded or
     * threw.
     */
    private var downloading = false
    /**
     * Set when a manual check arrives while a silent one is running, so that the running check
     * reports its result as if it were manual.
     */
    private var manualPending = false

    /**
     * Makes checkSilently a one-shot for the lifetime of this controller instance.
     */
    private var startupChecked = false
    /**
     * Most recent manifest that offered an update or was sent to download; retry, installAgain,
     * pendingForced and handleInstallEvent fall back to it.
     */
    private var lastAvailable: UpdateManifest? = null
    /**
     * Set together with preparedApk once an APK file exists for installing; cleared on
     * STATUS_SUCCESS or when onAppResumed sees the installed version change.
     */
    private var preparedManifest: UpdateManifest? = null
    private var preparedApk: File? = null
    /**
     * True from the hand-off to a system installer until the next resume or terminal install
     * event; the watchdog acts only while it is true.
     */
    private var awaitingInstall = false
    private var sessionWatchdog: Job? = null
    /**
     * Limits the watchdog fallback to one launch per install attempt; install resets it.
     */
    private var sessionFallbackUsed = false

    /**
     * Collects install results for as long as scope lives, so session callbacks reach
     * handleInstallEvent even if no screen is observing state.
     */
    init {
        scope.launch {
            UpdateInstallBus.events.collect { event -> handleInstallEvent(event) }
        }
    }

    /**
     * Runs at most once, after a 1500 ms delay.
     */
    fun checkSilently() {
        if (startupChecked) return
        startupChecked = true
        scope.launch {
            delay(STARTUP_CHECK_DELAY_MS)
            // A manual check or an offered update during the delay changes state away from Idle,
            // and the silent check then stands down.
            if (_state.value !is UpdateUiState.Idle) return@launch
            check(silent = true)
        }
    }

    fun checkManually() {
        check(silent = false)
    }

    /**
     * Silent checks never touch state up front; manual ones show Checking at once.
     */
    private fun check(silent: Boolean) {
        if (checking) {
            // A manual request during a running silent check shows the result of that check.
            if (!silent) {
                manualPending = true
                _state.value = UpdateUiState.Checking
            }
            return
        }
        // Set before launching so that a second call made before the coroutine starts already sees
        // a check in progress.
        checking = true
        if (!silent) _state.value = UpdateUiState.Checking
        scope.launch { checkUpdate(manual = !silent) }
    }

    /**
     * Decides between Available, Latest, Error and Idle. For example, a remote versionCode of 120
     * against a current 118 goes through UpdateLogic.hasUpdate and shouldForce. A silent check
     * with no update, or one that fails, leaves the UI at Idle.
     */
    private suspend fun checkUpdate(manual: Boolean) {
        try {
            val manifest = fetchManifestInBackground()
            // manualPending is read only after the fetch, so a manual request that arrived during
            // the network call is still honoured.
            val wasManualPending = manualPending
            val showErrorForManual = manual || wasManualPending
            manualPending = false
            val remoteVersionCode = manifest.versionCode
            val hasUpdate = UpdateLogic.hasUpdate(remoteVersionCode, currentVersionCode)
            val force = UpdateLogic.shouldForce(remoteVersionCode, currentVersionCode)
            if (hasUpdate) {
                // The manifest announces an update but gives nothing to download, so only a manual
                // check reports it.
                if (manifest.apkUrl.isBlank()) {
                    _state.value = if (showErrorForManual) {
                        UpdateUiState.Error(
                            message = "更新清单缺少安装包地址，请联系维护者",
                            manual = true,
                            forced = true
                        )
                    } else {
                        UpdateUiState.Idle
                    }
                } else {
                    // Remembered so that retry and installAgain can start the download without
                    // fetching the manifest again.
                    lastAvailable = manifest
                    _state.value = UpdateUiState.Available(manifest = manifest, forced = force)
                }
            } else if (showErrorForManual) {
                _state.value = UpdateUiState.Latest(versionName = currentVersionName)
            } else {
                _state.value = UpdateUiState.Idle
            }
        } catch (t: Throwable) {
            Log.w(TAG, "检查更新失败", t)
            val wasManualPending = manualPending
            manualPending = false
            _state.value = if (manual || wasManualPending) {
                UpdateUiState.Error(
                    message = readableMessage(t, "检查更新失败，请检查网络后重试"),
                    manual = true,
                    forced = pendingForced()
                )
            } else {
                UpdateUiState.Idle
            }
        } finally {
            checking = false
        }
    }

    /**
     * fetchManifest blocks on OkHttp execute, so it must run on the IO dispatcher.
     */
    private suspend fun fetchManifestInBackground(): UpdateManifest {
        return withContext(Dispatchers.IO) { fetchManifest() }
    }

    /**
     * Reuses a valid cached APK or downloads a fresh one, then installs. Failures always surface
     * as a manual Error, because the user started this action.
     */
    fun downloadAndInstall(manifest: UpdateManifest) {
        if (downloading) return
        if (manifest.apkUrl.isBlank()) {
            // Reports an Error right away without launching any coroutine or touching downloading.
            _state.value = UpdateUiState.Error("", true, isMandatory(manifest))
            return
        }
        // Set synchronously, so a double tap before the coroutine runs is ignored at the guard
        // above.
        downloading = true
        lastAvailable = manifest
        scope.launch {
            val dir = updatesDir()
            // The download goes to a separate ".part" file next to the target, so an unfinished
            // file never carries the final APK name that the cache check and installAgain look
            // for.
            val target = File(dir, UpdateLogic.apkFileName(manifest.versionCode))
            val part = File(dir, target.name + ".part")
            try {
                if (withContext(Dispatchers.IO) {
                        // Runs on IO because it inspects the file on disk; the manifest's size and
                        // MD5 are passed for comparison.
                        UpdateLogic.isCachedApkValid(target, manifest.apkSize, manifest.apkMd5)
                    }
                ) {
                    Log.i(TAG, "复用已下载的安装包：${target.name}")
                    prepareAndInstall(manifest, target)
                } else {
                    // The initial progress total is clamped, so a manifest apkSize of -1 shows as
                    // 0 instead of a negative total.
                    _state.value = UpdateUiState.Downloading(manifest, 0L, manifest.apkSize.coerceAtLeast(0L))
                    withContext(Dispatchers.IO) {
                        download(manifest = manifest, part = part, target = target)
                    }
                    prepareAndInstall(manifest, target)
                }
            } catch (e: Throwable) {
                Log.w(TAG, "下载更新失败", e)
                // Only the partial file is removed; an APK already at the target name is left in
                // place.
                runCatching { part.delete() }
                _state.value = UpdateUiState.Error(
                    message = readableMessage(e, "下载更新失败，请稍后重试"),
                    manual = true,
                    forced = isMandatory(manifest),
                )
            } finally {
                downloading = false
            }
        }
    }

    /**
     * Prefers lastAvailable over preparedManifest and re-downloads through downloadAndInstall,
     * which still reuses a valid cached file. With neither manifest known, it falls back to a
     * fresh manual check.
     */
    fun retry() {
        val pending = lastAvailable ?: preparedManifest
        if (pending != null) downloadAndInstall(pending) else checkManually()
    }

    /**
     * Looks for the APK first at preparedApk, then at the versioned file name in the updates
     * directory. It downloads only when neither exists.
     */
    fun installAgain() {
        val manifest = preparedManifest ?: lastAvailable ?: run {
            checkManually(); return
        }
        val target = preparedApk?.takeIf { it.isFile }
            ?: File(updatesDir(), UpdateLogic.apkFileName(manifest.versionCode)).takeIf { it.isFile }
        if (target == null) {
            downloadAndInstall(manifest)
            return
        }
        // Recorded so that onAppResumed and handleInstallEvent can find the manifest and file for
        // this attempt.
        preparedManifest = manifest
        preparedApk = target
        install(manifest, target)
    }

    /**
     * Any return to the app cancels the watchdog, since the user has seen the installer or left
     * it.
     */
    fun onAppResumed() {
        cancelSessionWatchdog()
        // While awaitingInstall is true, the resume settles the pending install. Example: if this
        // process runs 118 and the package manager now reports 120, the prepared data is dropped
        // and the UI goes to Idle. If the version is unchanged and the APK still exists, the UI
        // goes back to ReadyToInstall.
        if (awaitingInstall) {
            awaitingInstall = false
            val manifest = preparedManifest ?: lastAvailable
            val apk = preparedApk
            when {
                manifest == null || apk == null -> _state.value = UpdateUiState.Idle
                installedVersionCode() != currentVersionCode -> {
                    preparedManifest = null
                    preparedApk = null
                    _state.value = UpdateUiState.Idle
                }
                apk.isFile -> _state.value = UpdateUiState.ReadyToInstall(manifest, apk.absolutePath)
                else -> {
                    preparedApk = null
                    _state.value = UpdateUiState.Idle
                }
            }
            return
        }

        // Reached only when no install was pending, which covers returning from the
        // unknown-sources settings page.
        autoInstallAfterPermissionGranted()
    }

    /**
     * Continues without a tap only when all of these hold: the current state is an Error flagged
     * as needing install permission, the permission is now granted, and a prepared APK file still
     * exists.
     */
    private fun autoInstallAfterPermissionGranted() {
        val error = _state.value as? UpdateUiState.Error ?: return
        if (!error.needsInstallPermission) return
        if (!canInstallPackages()) return
        if (preparedManifest == null) return
        val apk = preparedApk
        if (apk == null || !apk.isFile) return
        Log.i(TAG, "安装权限已开启，返回后自动继续安装")
        installAgain()
    }

    /**
     * Returns true as soon as any settings screen starts. FLAG_ACTIVITY_NEW_TASK is needed because
     * the activity is started from the application context.
     */
    fun openInstallPermission(): Boolean {
        val uri = Uri.parse("package:${appContext.packageName}")
        // Try the most specific settings page first, then fall back to broader ones.
        val candidates = listOf(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri),
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri),
        )
        for (intent in candidates) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // runCatching turns a failed start, such as a missing activity, into a move to the
            // next candidate.
            if (runCatching { appContext.startActivity(intent) }.isSuccess) return true
        }
        Log.w(TAG, "无法打开安装权限设置页（设备没有对应 Settings Activity）")
        return false
    }

    /**
     * Forced states ignore dismissal, so a mandatory update cannot be closed from the UI.
     */
    fun dismiss() {
        if (isForcedState(_state.value)) return
        cancelSessionWatchdog()
        _state.value = UpdateUiState.Idle
    }

    /**
     * All three fields are recorded before install runs. The ReadyToInstall written here is at
     * once replaced by install's Installing or Error state.
     */
    private fun prepareAndInstall(manifest: UpdateManifest, apk: File) {
        lastAvailable = manifest
        preparedManifest = manifest
        preparedApk = apk
        _state.value = UpdateUiState.ReadyToInstall(manifest, apk.absolutePath)
        install(manifest, apk)
    }

    /**
     * Order of attempts: first check that the file and install permission exist. Below API 26 the
     * intent installer comes first; then the PackageInstaller session with its watchdog; from API
     * 26 on, the intent installer comes last. When every attempt fails, an Error flagged as
     * needing permission is left behind.
     */
    private fun install(manifest: UpdateManifest, apk: File) {
        cancelSessionWatchdog()
        // Each new attempt gets one fresh watchdog fallback.
        sessionFallbackUsed = false
        if (!apk.isFile || apk.length() <= 0L) {
            preparedApk = null
            _state.value = UpdateUiState.Error("安装包已丢失，请重新下载", false, isMandatory(manifest))
            return
        }
        if (!canInstallPackages()) {
            // Left false so that the next onAppResumed takes the autoInstallAfterPermissionGranted
            // path rather than the reconcile path.
            awaitingInstall = false
            val opened = openInstallPermission()
            val text = if (opened) {
                "系统还没允许本应用安装更新：已为你打开「安装未知应用」设置页，开启开关后返回，会自动继续安装"
            } else {
                "系统还没允许本应用安装更新：请在「系统设置 → 应用 → 安装未知应用」中允许本应用，再返回点「重试」"
            }
            // The fourth argument marks the Error as needing install permission, which
            // autoInstallAfterPermissionGranted checks for on resume.
            _state.value = UpdateUiState.Error(text, false, isMandatory(manifest), true)
            return
        } else {
            val installUri = ApkInstallLauncher.contentUri(appContext, apk)
            if (installUri == null) {
                _state.value = UpdateUiState.Error("安装包路径无效，请重新下载", false, isMandatory(manifest))
                return
            }
            _state.value = UpdateUiState.Installing(manifest, apk.absolutePath)
            // Set before any installer is launched, so the watchdog and onAppResumed both see the
            // attempt as in flight.
            awaitingInstall = true
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (ApkInstallLauncher.launchTraditional(appContext, installUri)) {
                    Log.i(TAG, "已用传统 intent 拉起系统安装器（SDK ${Build.VERSION.SDK_INT}")
                    return
                }
                Log.w(TAG, "传统安装入口都拉不起来，改试 PackageInstaller 会话")
            }
            // Exceptions from the session path are logged and counted as "not started", so the
            // intent fallback below still runs.
            val started = runCatching { installBySession(apk) }
                .onFailure { Log.w(TAG, "", it) }
                .getOrDefault(false)
            if (started) {
                startSessionWatchdog(manifest = manifest, uri = installUri)
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ApkInstallLauncher.launchTraditional(appContext, installUri)) {
                    return
                }
            }
            awaitingInstall = false
            _state.value = UpdateUiState.Error(
                "无法打开系统安装器：请在「系统设置 → 应用 → 安装未知应用」中允许本应用安装更新，或手动安装已下载的安装包",
                false,
                isMandatory(manifest),
                true,
            )
            return
        }
    }

    /**
     * Streams the APK into a full-install session as "base.apk" and commits it. Results are
     * delivered as a broadcast to ApkInstallReceiver, with the APK path in an extra. If any step
     * throws, the session is abandoned and the exception is rethrown for install to catch.
     */
    private fun installBySession(apk: File): Boolean {
        val packageInstaller = appContext.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(appContext.packageName)
        val sessionId = packageInstaller.createSession(params)
        try {
            packageInstaller.openSession(sessionId).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite("base.apk", 0, apk.length()).use { output ->
                        input.copyTo(output)
                        // Flushes the written bytes to storage before commit, so the installer
                        // reads the complete file.
                        session.fsync(output)
                    }
                }
                val intent = Intent(appContext, ApkInstallReceiver::class.java)
                    .putExtra("com.garvefen.kankan.core.update.extra.APK_PATH", apk.absolutePath)
                // The installer fills in the result extras, so the intent has to stay mutable.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                // Using sessionId as the request code gives each session its own PendingIntent,
                // and FLAG_UPDATE_CURRENT refreshes the extras if that code is reused.
                val pendingIntent = PendingIntent.getBroadcast(appContext, sessionId, intent, flags)
                session.commit(pendingIntent.intentSender)
            }
        } catch (e: Throwable) {
            runCatching { packageInstaller.abandonSession(sessionId) }
            throw e
        }
        Log.i(TAG, "已提交 PackageInstaller 会话：$sessionId")
        return true
    }

    // Falls back to the intent installer when the session shows no confirmation in time.
    private fun startSessionWatchdog(manifest: UpdateManifest, uri: Uri) {
        cancelSessionWatchdog()
        // Runs on the main dispatcher and waits 2000 ms. An install event or a resume cancels it
        // first; otherwise it launches the intent installer once.
        sessionWatchdog = scope.launch(Dispatchers.Main.immediate) {
            delay(SESSION_CONFIRM_TIMEOUT_MS)
            // Stops if the attempt already ended or the fallback already ran for this attempt.
            if (!awaitingInstall || sessionFallbackUsed) return@launch
            sessionFallbackUsed = true
            Log.w(TAG, "")
            if (ApkInstallLauncher.launchTraditional(appContext, uri)) return@launch
            awaitingInstall = false
            _state.value = UpdateUiState.Error(
                "系统没有弹出安装确认页：请在「系统设置 → 应用 → 安装未知应用」中允许本应用安装更新，或手动安装已下载的安装包",
                false,
                isMandatory(manifest),
                true,
            )
        }
    }

    private fun cancelSessionWatchdog() {
        sessionWatchdog?.cancel()
        sessionWatchdog = null
    }

    /**
     * Any event proves the session answered, so the watchdog is cancelled first. Pending user
     * action keeps or sets Installing. Success clears the prepared data. Blocked asks for install
     * permission. Aborted goes back to ReadyToInstall when the file still exists. Any other status
     * becomes an Error.
     */
    private fun handleInstallEvent(event: InstallEvent) {
        cancelSessionWatchdog()
        val manifest = preparedManifest ?: lastAvailable
        // Counts as not mandatory when no manifest is remembered, so that Error can be dismissed.
        val mandatory = manifest != null && isMandatory(manifest)
        when (event.status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                if (manifest == null) return
                if (_state.value !is UpdateUiState.Installing) {
                    _state.value = UpdateUiState.Installing(manifest, preparedApk?.absolutePath.orEmpty())
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                awaitingInstall = false
                preparedApk = null
                preparedManifest = null
                _state.value = UpdateUiState.Idle
            }
            PackageInstaller.STATUS_FAILURE_BLOCKED -> {
                awaitingInstall = false
                val systemMessage = event.message
                val text = if (systemMessage.isBlank()) {
                    "系统拦截了安装：请在系统设置中允许「安装未知应用」"
                } else "系统拦截了安装：$systemMessage"
                _state.value = UpdateUiState.Error(text, false, mandatory, needsInstallPermission = true)
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                awaitingInstall = false
                if (manifest != null && preparedApk != null && preparedApk!!.isFile) {
                    _state.value = UpdateUiState.ReadyToInstall(manifest, preparedApk!!.absolutePath)
                } else {
                    _state.value = UpdateUiState.Idle
                }
            }
            else -> {
                awaitingInstall = false
                val systemMessage = event.message
                // Without a system message, the numeric status code becomes the text, e.g. "1".
                val text = if (systemMessage.isBlank()) "${event.status}" else systemMessage
                _state.value = UpdateUiState.Error(text, false, mandatory, event.needsInstallPermission)
            }
        }
    }

    /**
     * Streams the APK into the .part file while publishing throttled progress. It then checks the
     * file, moves it to the target name, and deletes other APKs in the directory. Every failure
     * throws, and downloadAndInstall turns that into an Error.
     */
    private fun download(manifest: UpdateManifest, part: File, target: File) {
        // A leftover from an earlier attempt must be gone before writing; if it cannot be deleted,
        // the download aborts rather than mixing old content in.
        if (part.exists() && !part.delete()) {
            throw IllegalStateException("无法清理上次的临时文件，请检查存储空间")
        }

        val request = Request.Builder()
            .url(manifest.apkUrl)
            .header("User-Agent", "Mujian-Updater/$currentVersionName")
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("${response.code}")
            val body = response.body ?: throw IllegalStateException("")
            // Example: if the server omits Content-Length, contentLength is -1, so the manifest's
            // apkSize is used as the total.
            val total = body.contentLength().takeIf { it > 0 } ?: manifest.apkSize
            body.byteStream().use { input ->
                FileOutputStream(part).use { output ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
                    var done = 0L
                    var lastTick = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n <= 0) break
                        output.write(buffer, 0, n)
                        done += n
                        val now = System.currentTimeMillis()
                        // At most one progress update per 200 ms. The first chunk always emits,
                        // because lastTick starts at 0.
                        if (now - lastTick >= PROGRESS_MIN_INTERVAL_MS) {
                            lastTick = now
                            _state.value = UpdateUiState.Downloading(
                                manifest,
                                done,
                                if (total > 0) total else done,
                            )
                        }
                    }
                }
            }
        }

        // A stream that ended at once leaves an empty file, which would pass no useful check, so
        // it is rejected here.
        if (!part.isFile || part.length() <= 0L) {
            runCatching { part.delete() }
            throw IllegalStateException("下载失败：没有拿到安装包内容")
        }
        if (!UpdateLogic.isCachedApkValid(part, manifest.apkSize, manifest.apkMd5)) {
            // Picks the message. Example: apkSize 5,000,000 with 4,900,000 bytes written reports a
            // size mismatch. When apkSize is 0 or less, or the sizes match, the failure is
            // reported as an MD5 mismatch.
            val sizeMismatch = manifest.apkSize > 0 && part.length() != manifest.apkSize
            runCatching { part.delete() }
            throw IllegalStateException(
                if (sizeMismatch) "安装包大小与清单不一致，请重试" else "安装包校验失败（MD5 不一致），请重试",
            )
        }
        // Any old file at the target name is removed first, so the rename below is not blocked by
        // it.
        if (target.exists() && !target.delete()) {
            runCatching { part.delete() }
            throw IllegalStateException("")
        }
        // If rename fails, for example across filesystems, the file is copied and the partial file
        // deleted. Only a failed copy aborts.
        if (!part.renameTo(target)) {
            val copied = runCatching { part.copyTo(target, overwrite = true); true }.getOrDefault(false)
            runCatching { part.delete() }
            if (!copied) {
                throw IllegalStateException("")
            }
        }
        // Only files ending in ".apk" are removed, so a concurrent ".part" file is never matched.
        cleanupOldApks(target.parentFile, keep = target.name)
    }

    private fun cleanupOldApks(dir: File?, keep: String) {
        dir ?: return
        dir.listFiles()?.forEach {
            if (it.isFile && it.name != keep && it.name.endsWith(".apk", ignoreCase = true)) {
                runCatching { it.delete() }
            }
        }
    }

    /**
     * Tries each source in order and returns the first manifest that parses; the return inside
     * forEachIndexed leaves fetchManifest itself. With one source, its original exception
     * propagates. With two, the message reports the count and the last source's label and detail.
     */
    private fun fetchManifest(): UpdateManifest {
        // jsonUrl is a getter, so the settings are read here and again in manifestSources.
        if (jsonUrl.isBlank()) {
            throw IllegalStateException("更新地址未配置，无法检查更新")
        }
        val sources = manifestSources()
        var lastError: Throwable? = null
        var lastSource: ManifestSource? = null
        sources.forEachIndexed { index, source ->
            lastSource = source
            try {
                val manifest = fetchManifestFrom(source)
                if (index > 0) {
                    Log.i(TAG, "主更新地址不可用，已回退到：${source.label}")
                }
                return manifest
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "更新源不可用（${index + 1}/${sources.size}${source.label} ${source.url}", e)
            }
        }
        val error = lastError ?: throw IllegalStateException("更新服务不可用，请检查网络后重试")
        if (sources.size == 1) {
            throw error
        }
        val detail = readableMessage(error, "")
        val fallback = "${sources.size} 个地址，最后一个（${lastSource?.label ?: ""}$detail"
        throw IllegalStateException(fallback)
    }

    /**
     * Always puts the configured URL first; the Gitee contents-API address is added only when the
     * URL converts.
     */
    private fun manifestSources(): List<ManifestSource> {
        val primaryUrl = jsonUrl.trim()
        val giteeApiUrl = giteeContentsUrlOf(primaryUrl)
        val primary = ManifestSource(url = primaryUrl, label = "")
        if (giteeApiUrl == null) return listOf(primary)
        // Gitee raw links can be unreachable; the contents API serves the same file.
        return listOf(
            primary,
            ManifestSource(url = giteeApiUrl, label = "Gitee API", giteeContents = true),
        )
    }

    /**
     * Converts a raw-file path to the contents API. Example: path
     * "owner/repo/raw/main/dir/update.json" becomes
     * repos/owner/repo/contents/dir/update.json?ref=main. Query and fragment of the input are
     * dropped.
     */
    private fun giteeContentsUrlOf(rawUrl: String): String? {
        val uri = runCatching { Uri.parse(rawUrl) }.getOrNull() ?: return null
        val host = uri.host?.lowercase() ?: return null
        if (host != "gitee.com" && host != "") return null
        val segments = uri.encodedPath.orEmpty().trim('/').split('/')
        // Requires owner, repo, the "raw" marker, a ref and at least one file segment, which is
        // five segments.
        if (segments.size < 5 || !segments[2].equals("raw", ignoreCase = true)) return null
        val owner = segments[0]
        val repo = segments[1]
        val ref = segments[3]
        val path = segments.drop(4).joinToString("/")
        if (owner.isBlank() || repo.isBlank() || ref.isBlank() || path.isBlank()) return null
        return "https://gitee.com/api/v5/repos/$owner/$repo/contents/$path?ref=$ref"
    }

    /**
     * Parse failures are logged with the source label and rethrown as IllegalStateException, so
     * fetchManifest moves on to the next source.
     */
    private fun fetchManifestFrom(source: ManifestSource): UpdateManifest {
        val raw = fetchText(source)
        val manifestText = if (source.giteeContents) unwrapGiteeContents(raw) else raw
        return runCatching { json.decodeFromString<UpdateManifest>(manifestText) }
            .onFailure { Log.w(TAG, source.label, it) }
            .getOrElse { throw IllegalStateException("") }
    }

    /**
     * Succeeds only on a 2xx response with a non-blank trimmed body. The body is read inside use,
     * so the response closes even when this throws.
     */
    private fun fetchText(source: ManifestSource): String {
        val request = Request.Builder().url(source.url)
            .header("User-Agent", "Mujian-Updater/$currentVersionName")
            .header("Accept", "application/json")
            .get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("${response.code}")
            val text = response.body?.string().orEmpty().trim()
            if (text.isBlank()) throw IllegalStateException("更新清单为空，请稍后重试")
            return text
        }
    }

    /**
     * The contents API wraps the file in JSON. A type other than file is rejected; a blank type is
     * let through. Blank content reports the API's own message when it has one. Content that is
     * not base64-encoded is returned unchanged; otherwise it is decoded as UTF-8 and trimmed.
     */
    private fun unwrapGiteeContents(body: String): String {
        val response = runCatching { json.decodeFromString<GiteeContentsResponse>(body) }
            .onFailure { Log.w(TAG, "", it) }
            .getOrElse { throw IllegalStateException("") }
        if (response.type.isNotBlank() && !response.type.equals("file", ignoreCase = true)) {
            throw IllegalStateException("Gitee 接口没有返回文件内容（type=${response.type}")
        }
        val content = response.content.trim()
        if (content.isBlank()) {
            throw IllegalStateException(response.message.ifBlank { "Gitee 接口返回的清单内容为空" })
        }
        if (!response.encoding.equals("base64", ignoreCase = true)) return content
        val decoded = runCatching { Base64.decode(content, Base64.DEFAULT) }
            .onFailure { Log.w(TAG, "", it) }
            .getOrElse { throw IllegalStateException("Gitee 接口返回的清单不是有效的 base64") }
        return String(decoded, Charsets.UTF_8).trim()
    }

    /**
     * Creates the directory on first use; it sits under filesDir, which belongs only to the app.
     */
    private fun updatesDir(): File = File(appContext.filesDir, UPDATES_DIR).apply { if (!exists()) mkdirs() }
    private fun isMandatory(manifest: UpdateManifest): Boolean =
        UpdateLogic.shouldForce(manifest.versionCode, currentVersionCode)

    /**
     * Available and Error carry their own forced flag. The download and install states recompute
     * it from their manifest against the running version.
     */
    private fun isForcedState(s: UpdateUiState): Boolean = when (s) {
        is UpdateUiState.Available -> s.forced
        is UpdateUiState.Downloading -> isMandatory(s.manifest)
        is UpdateUiState.ReadyToInstall -> isMandatory(s.manifest)
        is UpdateUiState.Installing -> isMandatory(s.manifest)
        is UpdateUiState.Error -> s.forced
        else -> false
    }

    private fun pendingForced(): Boolean {
        val last = lastAvailable ?: return false
        return isMandatory(last)
    }

    /**
     * If the package info cannot be read, this returns the running version code, so onAppResumed
     * sees no change and keeps the prepared APK.
     */
    private fun installedVersionCode(): Int =
        runCatching { PackageInfoCompat.getLongVersionCode(appContext.packageManager.getPackageInfo(appContext.packageName, 0)).toInt() }
            .getOrDefault(currentVersionCode)

    /**
     * Below API 26 no per-app permission exists, so this returns true. If the query throws, this
     * also returns true and lets the installer decide.
     */
    private fun canInstallPackages(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return runCatching { appContext.packageManager.canRequestPackageInstalls() }.getOrDefault(true)
    }

    /**
     * Branch order matters: SocketTimeoutException and UnknownHostException are IOException
     * subclasses, so they must be matched before the generic IOException branch.
     */
    private fun readableMessage(t: Throwable, fallback: String): String {
        val raw = t.message?.trim().orEmpty()
        return when (t) {
            is SocketTimeoutException -> ""
            is UnknownHostException -> "网络不可用，连不上更新服务器，请检查网络后重试"
            is SerializationException -> ""
            is IOException -> if (raw.isNotEmpty()) "$raw" else ""
            else -> raw.ifEmpty { fallback }
        }
    }

    /**
     * giteeContents tells fetchManifestFrom to unwrap the JSON envelope before parsing the
     * manifest.
     */
    private data class ManifestSource(
        val url: String,
        val label: String,
        val giteeContents: Boolean = false,
    )

    /**
     * Every field has a default, so a response missing any of them still decodes, and the checks
     * in unwrapGiteeContents see blanks.
     */
    @Serializable
    private data class GiteeContentsResponse(
        val type: String = "",
        val encoding: String = "",
        val content: String = "",
        val message: String = "",
    )

    companion object {
        /** 更新清单地址的设置键（见 [EndpointSettings]）。 */
        const val KEY_UPDATE_URL = "update_url"

        /**
         * Delay before the startup check.
         */
        private const val STARTUP_CHECK_DELAY_MS = 1_500L
        private const val UPDATES_DIR = "updates"
        private const val TAG = "UpdateController"
        private const val DOWNLOAD_BUFFER_BYTES = 64 * 1024
        private const val PROGRESS_MIN_INTERVAL_MS = 200L
        /**
         * How long a committed session may go without any install event or resume before the
         * watchdog launches the intent installer.
         */
        private const val SESSION_CONFIRM_TIMEOUT_MS = 2_000L

        /**
         * callTimeout caps a whole call at 180 s, including reading the body, so a very slow APK
         * download fails even if no single read exceeds the 60 s read timeout.
         */
        fun createHttpClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .callTimeout(180, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .build()
    }
}
