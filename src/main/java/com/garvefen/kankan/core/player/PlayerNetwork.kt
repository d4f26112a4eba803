/*
 * Reports whether the device is online, on WiFi or on cellular. Each check asks the active network
 * for its capabilities. If there is no connectivity service or no active network, every check
 * returns false.
 */
package com.garvefen.kankan.core.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * 播放器网络状态判断：区分是否联网、WiFi / 蜂窝；
 * 用当前活动网络的 [NetworkCapabilities] 判断传输类型。
 */
object PlayerNetwork {
    fun isOnline(context: Context): Boolean = capabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    fun isOnWifi(context: Context): Boolean = capabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    fun isOnCellular(context: Context): Boolean = capabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true

    private fun capabilities(context: Context): NetworkCapabilities? {
        val cm =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        // With no active network, null makes all three checks false.
        val active = cm.activeNetwork ?: return null
        return cm.getNetworkCapabilities(active)
    }
}
