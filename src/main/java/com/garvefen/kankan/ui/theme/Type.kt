package com.garvefen.kankan.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// 系统默认字体，未使用打包字体。
private val Sans = FontFamily.Default

/**
 * M3 Typography，覆盖 12 个槽位（displayLarge / displayMedium / headlineLarge 保持默认），
 * 统一 fontSize / weight / lineHeight。
 */
val XjkTypography = Typography(
    // 28 Bold
    displaySmall = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Bold, fontSize = 28.sp, lineHeight = 34.sp),

    // 24 Bold
    headlineMedium = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Bold, fontSize = 24.sp, lineHeight = 30.sp),

    // 20 Bold
    headlineSmall = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 26.sp),

    // 19 Bold
    titleLarge = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Bold, fontSize = 19.sp, lineHeight = 25.sp),

    // 17 Bold
    titleMedium = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Bold, fontSize = 17.sp, lineHeight = 23.sp),

    // 小标题 15 W600
    titleSmall = TextStyle(fontFamily = Sans, fontWeight = FontWeight.W600, fontSize = 15.sp, lineHeight = 20.sp),

    // 正文主 16 Normal
    bodyLarge = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp),

    // 14 Normal
    bodyMedium = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 20.sp),

    // 12 Normal
    bodySmall = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 17.sp),

    // 14 W600
    labelLarge = TextStyle(fontFamily = Sans, fontWeight = FontWeight.W600, fontSize = 14.sp, lineHeight = 18.sp),

    // 12 W500
    labelMedium = TextStyle(fontFamily = Sans, fontWeight = FontWeight.W500, fontSize = 12.sp, lineHeight = 16.sp),

    // 10 W500
    labelSmall = TextStyle(fontFamily = Sans, fontWeight = FontWeight.W500, fontSize = 10.sp, lineHeight = 13.sp),
)
