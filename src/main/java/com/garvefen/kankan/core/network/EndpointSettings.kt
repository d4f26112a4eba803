package com.garvefen.kankan.core.network

import android.content.Context

/**
 * Addresses of the outside parties (video API, update manifest, watch-together service, cast),
 * kept as settings in [PREFS]; a run may also give one as the system property `[PREFS].<key>`
 * before the app starts. Each falls back to the default that its caller gives. Read at each use,
 * so a change holds from the next request on.
 */
class EndpointSettings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun get(key: String, default: String): String =
        prefs.getString(key, null)?.takeIf { it.isNotBlank() }
            ?: System.getProperty("$PREFS.$key")?.takeIf { it.isNotBlank() } ?: default

    companion object {
        const val PREFS = "xjk_endpoints"
    }
}
