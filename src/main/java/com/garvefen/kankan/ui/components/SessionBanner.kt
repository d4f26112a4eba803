/*
 * Builds a pill-shaped floating banner whose whole surface is one click target. Its icon, title
 * lines and up to three optional controls are laid out in a row spaced 10dp apart. Each optional
 * control is composed only when its argument is given. The inner controls have their own
 * clickable, so a tap on one runs that control's handler rather than the banner's.
 */
package com.garvefen.kankan.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.IconGlyph
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk

/**
 * 悬浮会话横幅（投屏中 / 一起看房间）：图标 + 标题/副标题，右侧依次为可选的
 * [ctaLabel] 胶囊（触发 [onClick]）、[trailing] 文字按钮（触发 [onTrailingClick]）
 * 与 ✕（给出 [onDismiss] 时）。点整条触发 [onClick]。
 */
@Composable
fun SessionBanner(
    icon: IconGlyph,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String = "",
    ctaLabel: String? = null,
    trailing: String? = null,
    onTrailingClick: (() -> Unit)? = null,
    onClick: () -> Unit,
    onDismiss: (() -> Unit)? = null,
    background: Color = Xjk.brand,
) {
    // clip precedes background and clickable, so the fill and the ripple share the fully rounded
    // shape.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(background)
            .clickable(onClick = onClick)
            .padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        XjkIcon(icon, null, tint = Color.White, size = 20.dp)
        // The text column is weighted, so the title and subtitle take the width the pills and
        // close button leave, and they ellipsize when it runs short.
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle.isNotBlank()) {
                Text(subtitle, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (ctaLabel != null) BannerPill(ctaLabel, onClick)
        // Without onTrailingClick, the trailing pill falls back to onClick and then acts the same
        // as tapping the banner.
        if (trailing != null) BannerPill(trailing, onTrailingClick ?: onClick)
        if (onDismiss != null) {
            // The close target is a fixed 32dp box around an 18dp icon, and it is the banner's
            // only element given an explicit content description.
            Box(Modifier.size(32.dp).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
                XjkIcon(AppIcons.close, "关闭", tint = Color.White, size = 18.dp)
            }
        }
    }
}

/**
 * Used for both the call-to-action and trailing labels: a 20 percent white fill over the banner
 * colour, clipped before its clickable so the ripple stays inside the pill.
 */
@Composable
private fun BannerPill(label: String, onClick: () -> Unit) {
    Text(
        label,
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.2f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
