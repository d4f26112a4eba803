package com.garvefen.kankan.feature.watchtogether

import com.garvefen.kankan.core.watchtogether.WatchTogetherVideo

/**
 * 待跟随的视频、房间码与标题。
 */
data class RoomFollowState(
    val video: WatchTogetherVideo,
    val roomCode: String,
    val videoTitle: String = "",
)
