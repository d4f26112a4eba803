package com.garvefen.kankan.core.domain

/**
 * 客户端的运行时配置。目前只承载弹幕服务配置。
 */
data class AppConfig(
    val danmaku: DanmakuServerConfig = DanmakuServerConfig(),
)
