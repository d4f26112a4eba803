/*
 * Keeps one process-wide SimpleCache in the app cache directory, with an LRU evictor sized from a
 * megabyte limit, and hands it out through get. Both get and release are synchronized on the
 * object, so the cache, its database provider and the stored limit always change together. release
 * closes both and sets the limit back to -1, which get reads as "no instance". A call with a
 * different limit, or after the directory has disappeared, releases the old instance and then
 * builds a new one.
 */
package com.garvefen.kankan.core.player

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * 播放器媒体缓存。
 * Media3 的 [SimpleCache] 同一目录只允许一个实例，集中由进程级单例持有；
 * 删除缓存目录前需先 [release]，释放句柄后才能安全删除。
 */
@OptIn(UnstableApi::class)
object PlayerMediaCache {
    private const val DIR_NAME = "media_cache"

    private var cache: SimpleCache? = null
    private var databaseProvider: StandaloneDatabaseProvider? = null
    private var limitMb = -1

    /** 返回与当前上限一致的缓存实例；上限不大于 0 时不缓存，返回 null。 */
    @Synchronized
    fun get(
        context: Context,
        limitMb: Int,
    ): Cache? {
        if (limitMb <= 0) {
            release()
            return null
        }
        val dir = File(context.cacheDir, DIR_NAME)
        // The limit is compared with the one stored when the instance was built. The directory is
        // checked so that an instance is not kept after its files were deleted.
        if (cache != null && (PlayerMediaCache.limitMb != limitMb || !dir.isDirectory)) {
            release() // 上限变更或目录被外部清理：重建实例。
        }
        cache?.let { return it }
        val provider = StandaloneDatabaseProvider(context.applicationContext)
        val created =
            runCatching {
                // The byte limit is computed in Long. For example, 512 MB gives 536,870,912 bytes,
                // and a limit of 2048 or more would overflow Int.
                SimpleCache(
                    dir,
                    LeastRecentlyUsedCacheEvictor(limitMb * 1024L * 1024L),
                    provider,
                )
            }.getOrNull()
        // The provider is kept only when a cache was built; otherwise it is closed so its database
        // handle is not left open, and the limit stays -1.
        if (created == null) runCatching { provider.close() } else databaseProvider = provider
        cache = created
        PlayerMediaCache.limitMb = if (created != null) limitMb else -1
        return cache
    }

    /** 释放缓存实例并关闭数据库句柄；释放失败时忽略。 */
    @Synchronized
    fun release() {
        runCatching { cache?.release() }
        runCatching { databaseProvider?.close() }
        databaseProvider = null
        cache = null
        limitMb = -1
    }
}
