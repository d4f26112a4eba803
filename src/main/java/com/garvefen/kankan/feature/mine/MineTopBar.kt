/*
 * Draws the top bar for secondary pages as one Box whose children are placed by alignment: a
 * circular back button at the start, the title in the center and an optional text action at the
 * end. Since nothing is laid out in a row, each child is positioned independently of the others.
 */
package com.garvefen.kankan.feature.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk

/**
 * 二级子页标准顶栏：左侧返回键、居中单行标题，可选右侧可点击的文字按钮。
 *
 * 左侧返回键点击时回调 onBack；右侧文字仅在 subtitle 与 onSubtitleClick 都不为空时显示。
 */
@Composable
fun ScreenTopBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    subtitleColor: Color = Xjk.brand,
    onSubtitleClick: (() -> Unit)? = null,
) {
    // statusBarsPadding comes before height, so the bar is the status bar inset plus a full 52dp
    // rather than 52dp with the inset taken out of it.
    Box(
        modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(52.dp),
    ) {
        // Clipping to a circle before clickable makes the touch ripple round; the 40dp target
        // keeps the 20dp icon centered with room to tap.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .padding(start = 6.dp)
                .size(40.dp)
                .clip(CircleShape)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            XjkIcon(AppIcons.back, "返回", tint = Xjk.textPrimary, size = 20.dp)
        }
        // Aligned against the whole bar width, so the title stays centered whether or not the
        // right-hand text is shown; longer titles are cut to one line.
        Text(title, Modifier.align(Alignment.Center), color = Xjk.textPrimary, maxLines = 1, style = MaterialTheme.typography.titleLarge)
        if (subtitle != null && onSubtitleClick != null) {
            // clickable is applied before padding, so the padded area around the text also
            // responds to taps.
            Text(subtitle, Modifier.align(Alignment.CenterEnd).clickable(onClick = onSubtitleClick)
                .padding(horizontal = 16.dp, vertical = 10.dp), color = subtitleColor, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }
}
