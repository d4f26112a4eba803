/*
 * Wraps an ExoPlayer for playback of a single media spec at a time, routing each spec to a local,
 * growing-file or cached-HTTP data source and to an HLS, DASH or progressive media source. The
 * load control is built from the configured preload seconds and the disk cache is fetched once
 * when the engine is constructed. load() records the spec, derives a cache key from mediaId or
 * URL, stops and clears the player, then prepares and starts it. Player events flow through one
 * internal Player.Listener to the optional Listener, which also gets a deduplicated list of video
 * heights. release() clears the listener before releasing the player.
 */
package com.garvefen.kankan.core.player

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.garvefen.kankan.core.download.DownloadRuntime
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * 封装 androidx.media3.ExoPlayer。
 *
 * 播放链路说明：
 *  1. 在 HTTP 数据源外包一层「磁盘媒体缓存」（[CacheDataSource]），已缓存的数据可被再次命中。
 *  2. 首选恒定的 mediaId 作为缓存键，候选 URL 变化时仍使用同一缓存键。
 *  3. 本地地址直接走本地数据源，不进缓存层。
 *  4. 下载中的本地渐进式文件（[MediaSpec.growingFile]）走自定义的边下边播数据源。
 *  5. 缓冲阈值由「预加载秒数」推算（见 [bufferDurationsFor]）。
 *  6. 上游 HTTP 通道默认带常见浏览器 UA；调用方传入的 headers 仍可覆盖同名头。
 */
@OptIn(UnstableApi::class)
class PlaybackEngine(
    context: Context,
    private val config: Config = Config(),
) {
    /**
     * 播放缓存与预加载参数。
     * @param diskCacheLimitMb 磁盘媒体缓存上限（MB，见 [PlayerMediaCache]）
     * @param preloadSeconds 向前预加载秒数
     */
    data class Config(
        val diskCacheLimitMb: Int = 0,
        val preloadSeconds: Int = 120,
    )
    /**
     * Callback surface for the UI; the first three methods mirror Player.Listener one to one,
     * while onTracksChanged has an empty default so implementers may ignore quality lists.
     */
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int)
        fun onIsPlayingChanged(isPlaying: Boolean)
        fun onPlayerError(error: PlaybackException)
        /** 可用清晰度（视频高度 px，降序） */
        fun onTracksChanged(videoHeights: List<Int>) {}
    }

    /**
     * The application context is kept instead of the given one so the player, cache and data
     * sources do not hold an Activity.
     */
    private val appContext = context.applicationContext

    /** 进程内共享的 OkHttpClient。 */
    private val okHttpClient: OkHttpClient = sharedClient

    /** 磁盘媒体缓存；为 null 时直连网络。 */
    private val cache: Cache? = PlayerMediaCache.get(appContext, config.diskCacheLimitMb)

    /**
     * The second argument true to setAudioAttributes lets ExoPlayer manage audio focus itself with
     * media/movie usage.
     */
    val player: ExoPlayer = ExoPlayer.Builder(appContext)
        .setLoadControl(buildLoadControl(config.preloadSeconds))
        .build()
        .apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true,
            )
            // Pauses playback when audio output becomes noisy, such as headphones being unplugged.
            setHandleAudioBecomingNoisy(true)
            // Network wake mode keeps both CPU and Wi-Fi locks held while playing, so streaming
            // continues with the screen off.
            setWakeMode(C.WAKE_MODE_NETWORK)
        }

    /**
     * Nullable, so every forward below uses ?. and events arriving after release() or
     * setListener(null) are dropped.
     */
    private var listener: Listener? = null

    fun setListener(l: Listener?) {
        listener = l
    }

    /**
     * Single adapter registered in init and removed in release(); it never touches player state,
     * only forwards.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            listener?.onPlaybackStateChanged(playbackState)
        }
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            listener?.onIsPlayingChanged(isPlaying)
        }
        override fun onPlayerError(error: PlaybackException) {
            // 真实根因先记入日志，再交给上层转为友好提示
            Log.w(TAG, "播放出错: ${error.errorCodeName} / ${error.message}", error)
            listener?.onPlayerError(error)
        }

        /** track 变化后刷新可用高度列表 */
        override fun onTracksChanged(tracks: Tracks) {
            // Example: video tracks of 720, 1080, 720 and 0 px give [1080, 720]; zero or unknown
            // heights are skipped, and non-video groups are ignored.
            val heights = mutableListOf<Int>()
            for (group in tracks.groups) {
                if (group.type != C.TRACK_TYPE_VIDEO) continue
                for (i in 0 until group.length) {
                    val f = group.getTrackFormat(i)
                    if (f.height > 0) heights.add(f.height)
                }
            }
            listener?.onTracksChanged(heights.distinct().sortedDescending())
        }
    }

    init {
        player.addListener(playerListener)
    }

    /**
     * Written only by load(); holds the last requested spec even if preparation later fails.
     */
    var currentSpec: MediaSpec? = null
        private set

    /** 加载一个媒体规格并直接进入自动播放。 */
    fun load(spec: MediaSpec) {
        currentSpec = spec
        val cacheKey = cacheKeyOf(spec)
        val item = MediaItem.Builder()
            .setUri(spec.url)
            .setMediaId(spec.mediaId.ifBlank { spec.url })
            // 自定义缓存键：候选 URL 不同时仍使用同一缓存键
            .setCustomCacheKey(cacheKey)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(spec.title).build())
            .apply {
                // Format is resolved here for the MIME type and again below for the source
                // factory; both calls get the same inputs, so they agree.
                val kind = resolveFormat(spec.url, spec.format)
                if (kind == Kind.HLS) setMimeType(MimeTypes.APPLICATION_M3U8)
                if (kind == Kind.DASH) setMimeType(MimeTypes.APPLICATION_MPD)
            }
            .build()

        // The spec decides HLS, DASH or progressive, and every branch shares the same data source
        // routing from dataSourceFactory.
        val mediaSource: MediaSource = when (resolveFormat(spec.url, spec.format)) {
            Kind.HLS -> HlsMediaSource.Factory(dataSourceFactory(spec))
                // 免分片准备：直接依据播放列表信息准备，降低起播阻塞
                .setAllowChunklessPreparation(true)
                .createMediaSource(item)
            Kind.DASH -> DashMediaSource.Factory(dataSourceFactory(spec))
                .createMediaSource(item)
            Kind.PROGRESSIVE -> ProgressiveMediaSource.Factory(dataSourceFactory(spec))
                .createMediaSource(item)
        }

        // 先 stop() 并清空旧媒体，再设置新的媒体源
        player.stop()
        // Clearing after stop() ensures the previous item cannot resume or emit state for the new
        // spec.
        player.clearMediaItems()
        // A negative start position is clamped to 0, so -1 starts from the beginning.
        player.setMediaSource(mediaSource, spec.startPositionMs.coerceAtLeast(0L))
        player.prepare()
        player.playWhenReady = true
    }

    /**
     * Re-prepares whatever media source is already set, typically after an error; before any
     * load() there is nothing to prepare.
     */
    fun retry() {
        // 重新 prepare 当前媒体并继续播放
        player.prepare()
        player.playWhenReady = true
    }

    fun setSpeed(speed: Float) {
        player.setPlaybackSpeed(speed)
    }

    /**
     * 硬性分辨率上限 / 取消上限（0 = 自动，不限制）。
     */
    fun applyMaxVideoHeight(height: Int) {
        // Edits the current selection parameters instead of replacing them, so other constraints
        // such as language survive.
        val params = player.trackSelectionParameters
        // 0 or negative lifts size limits and re-enables video; a positive value caps only height,
        // e.g. 720 allows 1280x720 but not 1920x1080.
        val builder = if (height <= 0) {
            params.buildUpon()
                .clearVideoSizeConstraints()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
        } else {
            params.buildUpon()
                .setMaxVideoSize(Int.MAX_VALUE, height)
                .setMinVideoSize(0, 0)
        }
        player.trackSelectionParameters = builder.build()
    }

    fun release() {
        // Listener is detached first so no callback reaches the UI during teardown; runCatching
        // swallows any exception from removal or release.
        listener = null
        runCatching {
            player.removeListener(playerListener)
            player.release()
        }
    }

    /**
     * 数据源工厂：
     *  - 本地地址走本地数据源；下载中的渐进文件走边下边播读取。
     *  - HTTP(S) 走「磁盘媒体缓存 + OkHttp 上游」，并注入默认浏览器 UA 与传入头。
     */
    private fun dataSourceFactory(spec: MediaSpec): DataSource.Factory {
        // A URL that fails to parse, or has no scheme, is treated as HTTP, like an explicit http
        // or https scheme.
        val isHttp = runCatching { Uri.parse(spec.url).scheme?.lowercase(Locale.ROOT) }
            .getOrNull()
            .let { it == null || it == "http" || it == "https" }
        if (!isHttp) {
            // 下载中的本地渐进文件走边下边播数据源；其它本地地址走 DefaultDataSource。
            return if (spec.growingFile && resolveFormat(spec.url, spec.format) != Kind.HLS) {
                growingFileFactory(spec)
            } else {
                DefaultDataSource.Factory(appContext)
            }
        }
        // Insertion order matters: putAll runs last, so a caller header named User-Agent or Accept
        // replaces the default.
        val defaults = buildMap<String, String> {
            put("User-Agent", DEFAULT_UA)
            put("Accept", "*/*")
            // 调用方传入的头可覆盖默认值
            putAll(spec.headers)
        }
        val upstream = OkHttpDataSource.Factory(okHttpClient).setDefaultRequestProperties(defaults)
        // With no disk cache available, requests go straight to OkHttp with the same headers.
        val currentCache = cache ?: return upstream
        val kind = resolveFormat(spec.url, spec.format)
        return CacheDataSource.Factory()
            .setCache(currentCache)
            .setUpstreamDataSourceFactory(upstream)
            .setCacheKeyFactory { dataSpec ->
                dataSpec.key ?: if (kind == Kind.PROGRESSIVE) cacheKeyOf(spec) else dataSpec.uri.toString()
            }
            // 缓存读写出错时绕过缓存，直接读上游
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /** 自定义缓存键：优先用 mediaId，缺省退到 url。 */
    private fun cacheKeyOf(spec: MediaSpec): String = spec.mediaId.ifBlank { spec.url }

    /** 本地渐进文件走边下边播数据源（见 [GrowingFileDataSource]）。 */
    private fun growingFileFactory(spec: MediaSpec): DataSource.Factory {
        // declared is null for non-file URLs; resolveGrowingFile then yields null.
        val declared = toLocalFile(spec.url)
        val taskId = spec.localTaskId
        return GrowingFileDataSource.Factory(
            fileProvider = { resolveGrowingFile(declared) },
            isGrowing = { spec.growingFile },
            statusProvider = {
                if (taskId.isBlank()) {
                    null
                } else {
                    DownloadRuntime.repository()?.taskStatus(taskId)
                }
            },
        )
    }

    /**
     * 先查声明路径；不可用时按「加/去 .part 后缀」在同目录下找对应的非空文件。
     */
    private fun resolveGrowingFile(declared: File?): File? {
        if (declared == null) return null
        // A declared file is used only if it exists and is non-empty; an empty placeholder falls
        // through to the sibling lookup.
        if (declared.isFile && declared.length() > 0L) return declared
        val dir = declared.parentFile ?: return null
        val name = declared.name
        // Example: for an empty or missing movie.mp4.part, movie.mp4 in the same directory is
        // tried; for movie.mp4, movie.mp4.part is tried.
        val candidate = if (name.endsWith(PART_SUFFIX)) {
            File(dir, name.removeSuffix(PART_SUFFIX))
        } else {
            File(dir, name + PART_SUFFIX)
        }
        return candidate.takeIf { it.isFile && it.length() > 0L }
    }

    private enum class Kind { HLS, DASH, PROGRESSIVE }

    /** 按格式提示或 URL 后缀判断媒体类型。 */
    private fun resolveFormat(url: String, hint: String): Kind {
        val lowerHint = hint.lowercase(Locale.ROOT)
        val path = url.substringBefore('?').substringBefore('#').lowercase(Locale.ROOT)
        // The hint is checked before the URL path within each branch, and HLS is checked before
        // DASH, so a hint of "hls" wins over a .mpd URL; anything unmatched plays as progressive.
        return when {
            lowerHint.contains("hls") || lowerHint == "m3u8" || path.endsWith(".m3u8") || path.endsWith(".m3u") ->
                Kind.HLS
            lowerHint.contains("dash") || lowerHint == "mpd" || path.endsWith(".mpd") ->
                Kind.DASH
            else -> Kind.PROGRESSIVE
        }
    }

    companion object {
        private const val TAG = "PlaybackEngine"

        private const val PART_SUFFIX = ".part"

        /** 默认常用浏览器 UA。 */
        private const val DEFAULT_UA =
            "Mozilla/5.0 (Linux; Android 14; Pixel 7) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/126.0.0.0 Mobile Safari/537.36"

        /**
         * 共享 OkHttpClient 单例：连接池、Dispatcher 复用。
         * 连接超时 15s，读/写超时各 20s；开启连接失败重试与重定向跟随。
         */
        private val sharedClient: OkHttpClient by lazy {
            // Lazily created once per process and shared by every engine, so connection pools are
            // reused across loads.
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        }

        /**
         * 按「预加载秒数」推算缓冲阈值（见 [bufferDurationsFor]），
         * 并优先保证缓冲时长而不是缓冲大小。
         */
        private fun buildLoadControl(preloadSeconds: Int): DefaultLoadControl {
            // For the default 120 seconds this gives min 108000 ms, max 120000 ms, playback start
            // 2000 ms and rebuffer 5000 ms; at the 5 second floor they become 4500, 5000, 1250 and
            // 2500.
            val durations = bufferDurationsFor(preloadSeconds)
            return DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    durations.minBufferMs,
                    durations.maxBufferMs,
                    durations.bufferForPlaybackMs,
                    durations.bufferForPlaybackAfterRebufferMs,
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        }

        /**
         * 把 ExoPlayer 错误码映射为面向用户的提示文案；真实原因记在日志中。
         */
        fun friendlyMessage(error: PlaybackException): String {
            // 直播窗口滑动：播放器会重新定位，不提示「未响应」
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                return "直播窗口已跳转，正在重新定位"
            }
            // Several related error codes share one message; any code not listed falls back to the
            // generic not-responding text.
            return when (error.errorCode) {
                PlaybackException.ERROR_CODE_TIMEOUT ->
                    "加载超时，请重试或切换播放源"
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                -> "网络不给力，视频源长时间未响应，请重试或切换播放源"
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
                    "视频源返回异常（可能是直链已过期），请重试或切换播放源"
                PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ->
                    "视频文件不存在，请切换播放源"
                PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED ->
                    "该地址不允许明文传输，请切换播放源"
                PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE ->
                    "视频源已断开，请切换播放源"
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
                PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
                -> "该片源的视频格式暂不支持，请切换其它源"
                PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
                PlaybackException.ERROR_CODE_DECODING_FAILED,
                PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
                -> "当前设备解码不了这个视频格式，请切换其它源"
                else -> "视频源长时间未响应，请重试或切换播放源"
            }
        }
    }
}
