package com.garvefen.kankan.feature.player

/**
 * 播放页可打开的面板。
 */
enum class PlayerPanel {
  SOURCES,      // 片源
  EPISODES,     // 选集
  SPEED,        // 播放速度
  SETTINGS,     // 设置
  INTRO_OUTRO,  // 跳过片头 / 片尾
  DANMAKU,      // 弹幕设置
  SYNOPSIS,     // 简介
  DOWNLOAD,     // 下载
}
