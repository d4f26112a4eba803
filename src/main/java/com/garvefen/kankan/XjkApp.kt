/*
 * Process-wide entry point: it registers a factory for Coil's singleton image loader, builds the
 * AppContainer, and then publishes itself through instance. Both lateinit properties throw if they
 * are read before onCreate finishes.
 */
package com.garvefen.kankan

import android.app.Application
import coil3.SingletonImageLoader
import com.garvefen.kankan.core.image.ImageModule
import com.garvefen.kankan.di.AppContainer

class XjkApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        SingletonImageLoader.setSafe { ctx -> ImageModule.create(ctx) }
        container = AppContainer(this)
        instance = this
    }

    companion object {
        lateinit var instance: XjkApp
            private set
    }
}
