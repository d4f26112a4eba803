package com.garvefen.kankan.ui.theme

import androidx.compose.runtime.compositionLocalOf

/**
 * 应用级显示偏好：是否显示评分。默认 true = 显示。
 */
val LocalShowScore = compositionLocalOf { true }
