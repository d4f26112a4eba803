package com.garvefen.kankan.core.cast

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Short connect timeout so unreachable renderers fail fast.
 */
internal fun createCastHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .writeTimeout(15, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
    .followRedirects(true)
    .build()
