package com.garvefen.kankan.core.player

/**
 * Process-wide holder for the offline (local) media resolver.
 */
object OfflinePlaybackRegistry {

    /** Resolves a local-playable group; null = offline unavailable. */
    @Volatile var resolver: OfflineMediaResolver? = null
        private set

    fun setResolver(resolver: OfflineMediaResolver?) {
        this.resolver = resolver
    }
}
