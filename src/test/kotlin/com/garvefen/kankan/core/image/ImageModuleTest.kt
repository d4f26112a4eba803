/*
 * Checks that the loader from ImageModule.create fetches a cover over HTTP from a local StubServer
 * and decodes it. It also checks that the cover ends up in the memory cache and in a disk cache
 * under the app's cache directory. The stub's handler returns the same PNG response whatever the
 * request. The loader is rebuilt with Coil's ImageDecoder path turned off before the request runs.
 */
package com.garvefen.kankan.core.image

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import coil3.imageDecoderEnabled
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.runTest
import mockwebserver3.MockResponse
import okio.Buffer
import okio.ByteString.Companion.decodeBase64
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ImageModuleTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Decoded once per test instance; the !! makes construction fail if the Base64 text cannot be
     * decoded.
     */
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC".decodeBase64()!!

    @Test
    fun coverIsFetchedOverOkHttpAndKeptInTheDiskCache() = runTest {
        StubServer { MockResponse.Builder().setHeader("Content-Type", "image/png").body(Buffer().write(png)).build() }.start().use { server ->
            // Robolectric's legacy graphics have no ImageDecoder, so BitmapFactory decodes here.
            val loader = ImageModule.create(context).newBuilder().imageDecoderEnabled(false).build()
            val url = "${server.base}/cover.png"
            val result = loader.execute(ImageRequest.Builder(context).data(url).coroutineContext(Dispatchers.IO).build())
            assertTrue(result.toString(), result is SuccessResult)
            assertTrue(loader.memoryCache!!.size > 0)
            // The disk cache entry is looked up by the request URL, so a snapshot for url shows
            // the body was written; the snapshot is closed at once so it is not left open.
            assertNotNull(loader.diskCache!!.openSnapshot(url)?.also { it.close() })
            // File.startsWith compares whole path components, so this holds only when the cache
            // directory lies inside context.cacheDir.
            assertTrue(loader.diskCache!!.directory.toFile().startsWith(context.cacheDir))
        }
    }
}
