package com.garvefen.kankan.tv.player

/**
 * Side panels of the player; title falls back to label when omitted.
 */
enum class TvPlayerPanel(val label: String, val title: String = label) {
    EPISODES("选集"),
    SOURCES("播放源"),
    SPEED("倍速"),
    INTRO_OUTRO("片头尾", "片头片尾"),
    DANMAKU("弹幕", "弹幕设置"),
    SYNOPSIS("简介")
}
