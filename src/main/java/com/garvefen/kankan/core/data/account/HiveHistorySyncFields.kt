package com.garvefen.kankan.core.data.account

/**
 * 云端历史记录的同步字段包。
 */
data class HiveHistorySyncFields(
    /** 当前播放位置（秒）。 */
    val currTimeSec: Int,
    /** 更新时间的格式化文本。 */
    val updateTime: String,
    /** `站源名|详情地址`；无详情地址时为作品 id。 */
    val videoId: String,
    val videoDramaId: Int,
    /** 当前剧集地址。 */
    val videoUrl: String,
    val videoName: String,
    /** 视频类型。 */
    val videoType: Int,
    /** 对应 [com.garvefen.kankan.core.domain.WatchRecord.season]。 */
    val videoSession: Int,
    /** 集号，对应 [com.garvefen.kankan.core.domain.WatchRecord.episodeIndex]。 */
    val videoPart: Int,
    /** 封面。 */
    val videoCover: String,
)
