/*
 * Drives NetworkMonitor.downloadGate through each of its answers by changing the wifi-only setting
 * and the shadowed connectivity state between calls. The active network is made to look cellular
 * with internet before the monitor is built. The gate is then read with the setting off, with it
 * on, after a one-time mobile grant, and after the default network is marked inactive. Each step
 * builds on the one before, so the assertions must keep this order.
 */
package com.garvefen.kankan.core.net

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.garvefen.kankan.core.data.local.SettingsRepositoryImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkMonitorTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun downloadGateAnswersForWifiOnlyOnMobileAndForOffline() = runTest {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val cellular = ShadowNetworkCapabilities.newInstance()
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cellular).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Registered before NetworkMonitor is constructed, so the capabilities it sees for the
        // active network are cellular with internet.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, cellular)
        val settings = SettingsRepositoryImpl(context, Json { ignoreUnknownKeys = true })
        // A separate scope on Dispatchers.IO rather than the runTest scope; it is cancelled at the
        // end, after network.close().
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val network = NetworkMonitor(context, settings, scope)

        settings.update { it.copy(wifiOnlyDownload = false) }
        assertEquals(DownloadGate.ALLOWED, network.downloadGate())
        settings.update { it.copy(wifiOnlyDownload = true) }
        assertEquals(DownloadGate.NEED_MOBILE_CONFIRM, network.downloadGate())
        // The grant turns NEED_MOBILE_CONFIRM into ALLOWED on the next call while wifiOnlyDownload
        // stays true.
        network.grantMobileDownloadOnce()
        assertEquals(DownloadGate.ALLOWED, network.downloadGate())
        // With the default network inactive the gate answers OFFLINE, even though a mobile grant
        // was given just before.
        shadowOf(cm).setDefaultNetworkActive(false)
        assertEquals(DownloadGate.OFFLINE, network.downloadGate())
        network.close()
        scope.cancel()
    }
}
