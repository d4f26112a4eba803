package com.garvefen.kankan.core.danmaku

/** 弹幕显示模式。 */
enum class DanmakuMode { SCROLL, TOP, BOTTOM }
