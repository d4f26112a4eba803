package com.garvefen.kankan.core.player

/** 单次性播放提示。 */
data class PlayerNotice(
    val id: Long,
    val text: String,
)
