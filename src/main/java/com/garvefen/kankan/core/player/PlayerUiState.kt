/*
 * Defines the immutable state of the player screen and a time formatter. The source, episode and
 * progress values are computed from the stored detail, sourceKey, episodeIndex, positionMs and
 * durationMs, so changing those fields with copy updates them automatically. Source and episode
 * lookups match on key and index rather than list position. When nothing matches, they give null
 * or an empty list, and the prev/next flags become false. displayTitle and displayEpisodeName
 * always produce a readable episode label.
 */
package com.garvefen.kankan.core.player

import com.garvefen.kankan.core.danmaku.DanmakuItem
import com.garvefen.kankan.core.danmaku.DanmakuSettings
import com.garvefen.kankan.core.domain.Episode
import com.garvefen.kankan.core.domain.PlaySource
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.VideoDetail

/** 格式化播放时间为 `MM:SS` 或 `H:MM:SS`；负值按 0 处理。 */
fun formatPlayerTime(ms: Long): String {
    // For example, 3,725,000 ms gives 3725 s, shown as "1:02:05". 59,999 ms becomes 59 s, shown as
    // "00:59", because the leftover milliseconds are dropped.
    val totalSeconds = (ms.coerceAtLeast(0L) / 1000).toInt()
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    // The hours field appears only from 3600 s up, so shorter videos show two fields.
    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}

/**
 * 播放器页 UI 状态
 */
data class PlayerUiState(
    val isLoadingDetail: Boolean = true,
    val detailError: String? = null,
    /** 详情数据源是否为规则引擎。 */
    val isRuleSource: Boolean = false,
    /** 加载详情时的动态提示 */
    val detailLoadingHint: String = "",
    val detail: VideoDetail? = null,
    /** 同类推荐 */
    val recommendations: List<Video> = emptyList(),

    // ---- 片源 / 选集 ----
    val sourceKey: String = "",
    val sourceName: String = "",
    /** 当前选中集 index（从 1 起） */
    val episodeIndex: Int = 1,
    val episodeName: String = "",
    /** 当前流格式 */
    val streamFormat: String = "",

    // ---- 播放 ----
    val currentUrl: String = "",
    val currentHeaders: Map<String, String> = emptyMap(),
    val isStreamLoading: Boolean = false,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val bufferedMs: Long = 0,
    val speed: Float = 1.0f,
    val ended: Boolean = false,

    // ---- UI ----
    val isFullscreen: Boolean = false,
    val controlsVisible: Boolean = true,
    val locked: Boolean = false,
    /** 交互版本号：控制栏每次交互 +1。 */
    val interactionVersion: Int = 0,

    // ---- 错误 ----
    val error: PlayerError? = null,

    // ---- 持久化 ----
    val isFavorite: Boolean = false,
    val autoPlayNext: Boolean = true,
    val backgroundAudio: Boolean = false,
    /** 是否处于一起看房间中。 */
    val watchTogetherInRoom: Boolean = false,
    /** 当前源失败时自动切换源。 */
    val autoSwitchSource: Boolean = true,
    /** 是否为每部视频单独记住倍速。 */
    val rememberSpeedPerVideo: Boolean = false,
    /** 磁盘缓存大小（MB）。 */
    val diskCacheMb: Int = 0,
    /** 预加载时长（秒）。 */
    val preloadSeconds: Int = 120,
    /** 仅在 Wi-Fi 下播放。 */
    val wifiOnlyPlay: Boolean = false,
    val showBattery: Boolean = false,
    val showClock: Boolean = false,
    val introSeconds: Int = 0,
    val outroSeconds: Int = 0,
    val introEnabled: Boolean = true,
    val outroEnabled: Boolean = true,

    // ---- 弹幕 ----
    val danmakuSettings: DanmakuSettings = DanmakuSettings(),
    val danmakuItems: List<DanmakuItem> = emptyList(),
    val danmakuLoading: Boolean = false,
    val danmakuError: String? = null,
    /** 当前弹幕来源名称。 */
    val danmakuSourceName: String = "",
    /** 可选择的弹幕来源。 */
    val danmakuSources: List<String> = emptyList(),

    // ---- 离线缓存 ----
    val isOffline: Boolean = false,
    val offlineTaskId: String = "",

    /** 当前正在播放的是否为缓存文件。 */
    val playingFromCache: Boolean = false,
    /** 是否通过本地流播放。 */
    val isStreamingLocal: Boolean = false,
    /** 缓存提示。 */
    val cacheNotice: String = "",

    /** 正在切换播放源。 */
    val isSwitching: Boolean = false,
    val notice: PlayerNotice? = null
) {
    val video: Video? get() = detail?.video
    val sources: List<PlaySource> get() = detail?.playSources ?: emptyList()
    // An unknown sourceKey gives null here, so episodes becomes empty.
    val currentSource: PlaySource? get() = sources.firstOrNull { it.key == sourceKey }
    val episodes: List<Episode> get() = currentSource?.episodes ?: emptyList()
    val currentEpisode: Episode? get() = episodes.firstOrNull { it.index == episodeIndex }

    val hasPrevEpisode: Boolean get() {
        val list = episodes
        // indexOfFirst gives -1 when the current index is not in the list, which makes the result
        // false.
        val pos = list.indexOfFirst { it.index == episodeIndex }
        return pos > 0
    }

    val hasNextEpisode: Boolean get() {
        val list = episodes
        val pos = list.indexOfFirst { it.index == episodeIndex }
        // With 3 episodes, positions 0 and 1 give true, while the last position (2) and -1 give
        // false.
        return pos in 0 until list.size - 1
    }

    // For example, 30,000 out of 120,000 ms gives 0.25. A duration of 0 gives 0 and avoids
    // dividing by zero. The clamp handles a position or buffer past the duration.
    val progress: Float get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    val bufferedProgress: Float get() = if (durationMs > 0) (bufferedMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    val introOutroSummary: String
        get() = IntroOutroPrefs.summaryOf(introSeconds, introEnabled, outroSeconds, outroEnabled)

    /** 视频标题加集名，以空格分隔；都为空则返回空串。 */
    val displayTitle: String
        get() = buildString {
            val t = video?.title.orEmpty()
            if (t.isNotEmpty()) append(t)
            if (displayEpisodeName.isNotEmpty()) {
                // isNotEmpty refers to the builder here, so the space is added only after a title.
                if (isNotEmpty()) append(' ')
                append(displayEpisodeName)
            }
        }

    /**
     * 总是返回一个可读的集号（绝不返回空串）：
     * 源返回的集名 → 选集列表里的当前项 → `第XX集`；
     * 不含字母的集名（如纯数字）视作无效，回退到 `第XX集`。
     */
    val displayEpisodeName: String
        get() {
            // A blank episodeName falls back to the name of the matching episode, or to an empty
            // string.
            val raw = episodeName.takeIf { it.isNotBlank() } ?: currentEpisode?.name.orEmpty()
            // isLetter also accepts CJK ideographs, so "第1集" is kept as is, while "12" is
            // rejected.
            if (raw.isNotBlank() && raw.any { it.isLetter() }) return raw
            // For example, episodeIndex 3 gives "第03集".
            return "第%02d集".format(episodeIndex)
        }
}
