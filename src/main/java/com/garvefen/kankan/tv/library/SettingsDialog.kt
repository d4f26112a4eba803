package com.garvefen.kankan.tv.library

/** TV 设置页当前打开的弹窗；NONE 表示没有弹窗。 */
internal enum class SettingsDialog { NONE, SPEED, PRELOAD, DISK_CACHE, CLEAR_CACHE, ABOUT }
