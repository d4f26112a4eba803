package com.garvefen.kankan.core.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import com.garvefen.kankan.core.domain.AppSettings
import com.garvefen.kankan.core.domain.SettingsRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Observe the active network type and decide whether a download may run
 * ([evaluate] / [downloadGate]). Setting references [SettingsRepository]'s
 * `wifiOnlyDownload`; mobile path uses a short-lived user grant with auto-clear on
 * Wi-Fi / offline.
 */
class NetworkMonitor(
    context: Context,
    private val settings: SettingsRepository,
    scope: CoroutineScope? = null,
) {

    private val appContext = context.applicationContext
    private val ownsScope = scope == null
    private val workScope: CoroutineScope =
        scope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val connectivity =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Read synchronously at construction so status holds a real value before any callback arrives.
     */
    private val _status = MutableStateFlow(readStatus())
    val status: StateFlow<NetworkStatus> = _status.asStateFlow()

    /**
     * Until the repository emits, cached readers such as downloadGateNow see AppSettings()
     * defaults.
     */
    private val appSettings = settings.settings.stateIn(
        workScope,
        SharingStarted.Eagerly,
        AppSettings(),
    )

    /** Whether Wi-Fi-only download is enabled. */
    val wifiOnlyDownload: StateFlow<Boolean> = appSettings
        .map { it.wifiOnlyDownload }
        .stateIn(workScope, SharingStarted.Eagerly, false)

    /**
     * Short-lived unlock on mobile with "Wi-Fi only" on; cleared when the network leaves
     * mobile or on manual clear, expires by time. Not persisted.
     */
    @Volatile private var mobileGrantUntil: Long = 0L
    private val grantTick = MutableStateFlow(0L)

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = refresh()
        override fun onLost(network: Network) = refresh()
        // Every event re-reads the active network rather than using the network passed in.
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = refresh()
    }

    init {
        try {
            connectivity?.registerDefaultNetworkCallback(callback)
        } catch (_: Throwable) {
            // Registration failure is ignored; status is still read on demand.
        }
    }

    /** Current download gate (one-shot fetch of settings and network state). */
    suspend fun downloadGate(): DownloadGate {
        // Reads settings afresh; if that fails, Wi-Fi-only is taken as off.
        val wifiOnly = runCatching { settings.settings.first().wifiOnlyDownload }
            .getOrDefault(false)
        return evaluate(readStatus(), wifiOnly)
    }

    /** Synchronous gate from the cached status and settings. */
    fun downloadGateNow(): DownloadGate = evaluate(_status.value, appSettings.value.wifiOnlyDownload)

    /** Observe download gate: network / settings change / mobile unlock/clear. */
    fun observeDownloadGate(): Flow<DownloadGate> = combine(
        status,
        appSettings,
        grantTick,
    ) { s, st, _ -> evaluate(s, st.wifiOnlyDownload) }

    /**
     * Grant a one-shot mobile traffic window (e.g. user taps Continue on mobile in the dialog).
     * Does not modify the `wifiOnlyDownload` switch; auto-expires or clears when leaving mobile.
     */
    fun grantMobileDownloadOnce(ttlMs: Long = MOBILE_GRANT_TTL_MS) {
        // A negative ttl is treated as zero, giving a window that is already over.
        mobileGrantUntil = System.currentTimeMillis() + ttlMs.coerceAtLeast(0L)
        // mobileGrantActive is not observable; changing grantTick is what makes
        // observeDownloadGate re-evaluate with the new grant.
        grantTick.value = mobileGrantUntil
        _status.value = readStatus()
    }

    /** Manually clear the mobile one-shot (e.g. user cancels). */
    fun clearMobileGrant() {
        mobileGrantUntil = 0L
        grantTick.value = 0L
    }

    /** True if the current grant window is still valid. */
    val mobileGrantActive: Boolean get() = System.currentTimeMillis() < mobileGrantUntil

    /** User-facing message for a gate. */
    fun gateMessage(gate: DownloadGate): String = when (gate) {
        DownloadGate.NEED_WIFI -> "已开启「仅 Wi-Fi 下载」，连接 Wi-Fi 后会自动继续"
        DownloadGate.NEED_MOBILE_CONFIRM -> "当前是移动网络，继续下载会消耗流量"
        DownloadGate.OFFLINE -> "网络不可用，恢复后继续"
        DownloadGate.ALLOWED -> ""
    }

    private fun refresh() {
        val s = readStatus()
        _status.value = s
        // A grant only spans one mobile session: moving to Wi-Fi, Ethernet or offline drops it, so
        // returning to mobile asks for confirmation again.
        if (!s.mobile) clearMobileGrant()
    }

    /**
     * Order matters: offline wins, Wi-Fi-only off allows any transport, and Wi-Fi or Ethernet
     * beats cellular when both are present. Connected on none of these three transports is
     * allowed.
     */
    private fun evaluate(s: NetworkStatus, wifiOnly: Boolean): DownloadGate = when {
        !s.connected -> DownloadGate.OFFLINE
        !wifiOnly -> DownloadGate.ALLOWED
        s.wifi || s.ethernet -> DownloadGate.ALLOWED
        s.mobile -> if (mobileGrantActive) DownloadGate.ALLOWED else DownloadGate.NEED_MOBILE_CONFIRM
        else -> DownloadGate.ALLOWED
    }

    private fun readStatus(): NetworkStatus {
        // Without a ConnectivityManager, active network or capabilities, status falls back to
        // NetworkStatus() defaults.
        val cm = connectivity ?: return NetworkStatus()
        val active = cm.activeNetwork ?: return NetworkStatus()
        val caps = cm.getNetworkCapabilities(active) ?: return NetworkStatus()
        // Connected means the INTERNET capability, not a validated connection.
        val connected = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        return NetworkStatus(
            connected = connected,
            wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            mobile = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
            ethernet = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
            metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
        )
    }

    /** Unregisters the network callback and cancels the scope if it is owned here. */
    fun close() {
        try {
            connectivity?.unregisterNetworkCallback(callback)
        } catch (_: Throwable) {
        }
        // A scope passed in belongs to the caller and is left running.
        if (ownsScope) workScope.cancel()
    }

    /**
     * The default grant is 10 × 60,000 = 600,000 ms.
     */
    private companion object {
        /** Default one-shot grant window after confirming mobile (10 min). */
        const val MOBILE_GRANT_TTL_MS: Long = 10 * 60_000L
    }
}
