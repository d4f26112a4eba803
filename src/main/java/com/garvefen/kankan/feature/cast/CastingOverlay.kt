/*
 * Draws two indicators for an active cast session from the same CastState: a compact pill chip and
 * a full-width banner. Both return early unless the state is Casting and has either a non-blank
 * title or the relay flag, so they show under identical conditions. The chip only offers stop. The
 * banner also sends a whole-row tap to onClick and picks its subtitle from the title or the relay
 * mode.
 */
package com.garvefen.kankan.feature.cast

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvefen.kankan.core.cast.CastState
import com.garvefen.kankan.ui.components.SessionBanner
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk

/**
 * 投屏中指示 chip：半透明胶囊，cast 图标 +「正在投屏到 <设备>」+ 一枚 off 圆按钮停止投屏。
 *
 * 仅 [CastState.Casting] 时出现；既无片名又非中转时不渲染。
 */
@Composable
fun CastingOverlay(
    state: CastState,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The as? cast gives null for every other state subtype, so composition ends with nothing
    // drawn.
    val casting = state as? CastState.Casting ?: return
    // 残缺数据（无片名、也不是中转）时跳过 chip
    if (casting.title.isBlank() && !casting.viaRelay) return

    // RoundedCornerShape(50) means 50 percent corners, which makes a full pill; clip comes before
    // background so the translucent fill follows the rounded outline.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Color.Black.copy(alpha = 0.56f))
            .padding(start = 10.dp, top = 5.dp, end = 6.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        XjkIcon(AppIcons.castConnected, null, tint = Color.White, size = 15.dp)
        Spacer(Modifier.width(5.dp))
        // A weight with fill = false lets a long device name shrink and ellipsize so the stop
        // button stays in view, while a short name keeps its natural width.
        Text(
            "正在投屏到 ${casting.device.displayName}",
            color = Color.White,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        // The 24dp tap target is clipped to a circle before clickable, so the press ripple stays
        // round.
        Box(
            modifier = Modifier
                .padding(start = 4.dp)
                .size(24.dp)
                .clip(RoundedCornerShape(50))
                .clickable(onClick = onStop),
            contentAlignment = Alignment.Center,
        ) {
            XjkIcon(AppIcons.castOff, "停止投屏", tint = Color.White, size = 14.dp)
        }
    }
}

/**
 * 投屏中横幅：[SessionBanner] 显示「正在投屏到 <设备>」，副标题为片名，
 * 无片名时按是否中转回落为说明文字；右侧「停止」结束投屏，点整条触发 [onClick]。
 */
@Composable
fun CastingBanner(
    state: CastState,
    onClick: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val casting = state as? CastState.Casting ?: return
    if (casting.title.isBlank() && !casting.viaRelay) return

    // With a blank title the guard above leaves only the relay case, so it gets the relay text;
    // any non-blank title wins whatever the flag says.
    val subtitle = casting.title.takeIf { it.isNotBlank() }
        ?: if (casting.viaRelay) "通过本机中转播放" else "DLNA 投屏"

    // The trailing action stops casting, and a tap anywhere else on the row goes to onClick.
    SessionBanner(
        icon = AppIcons.castConnected,
        title = "正在投屏到 ${casting.device.displayName}",
        modifier = modifier,
        subtitle = subtitle,
        trailing = "停止",
        onTrailingClick = onStop,
        onClick = onClick,
        background = Xjk.brand,
    )
}
