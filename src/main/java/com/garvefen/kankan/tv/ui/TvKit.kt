/*
 * Supplies the shared TV widgets, driven by the remote's D-pad and OK key or by taps. tvFocusable
 * is the core. It turns an element into a focus target that scales and outlines itself while
 * focused and fires a click on a select key or a tap. It also clips to a shape, so a background
 * the caller adds after it is rounded. Buttons, poster cards and list rows put requester before
 * tvFocusable, so an optional FocusRequester attaches to that same target. The loading, empty and
 * error states are plain layouts, and the error state reuses TvButton for retry.
 */
package com.garvefen.kankan.tv.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.image.CoverUri
import com.garvefen.kankan.ui.icons.IconGlyph
import com.garvefen.kankan.ui.icons.XjkIcon

/** 遥控器可聚焦：获得焦点时放大并描边，确认键或点击触发 [onClick]。裁剪到 [shape]，背景由调用方随后添加。 */
fun Modifier.tvFocusable(
    shape: Shape,
    focusScale: Float,
    focusColor: Color = TvColors.focus,
    onClick: () -> Unit,
): Modifier = composed {
    // composed gives every element using this modifier its own focused flag, which onFocusChanged
    // updates. onFocusChanged is placed before focusable in the chain so that it observes that
    // focusable's focus.
    var focused by remember { mutableStateOf(false) }
    // The scale is applied by graphicsLayer, so it enlarges the border and everything drawn inside
    // without changing layout size. For example, focusScale 1.04 draws a 200dp-wide button 208dp
    // wide.
    val scale by animateFloatAsState(if (focused) focusScale else 1f, label = "tvFocusScale")
    // Callers pass a new lambda each recomposition; keying the tap detector on it would restart a tap mid-gesture.
    val click by rememberUpdatedState(onClick)
    // Keys act only on KeyDown, so one press of OK fires onClick once and the KeyUp passes on.
    onFocusChanged { focused = it.isFocused }
        .focusable()
        .onKeyEvent {
            val isSelect = it.key == Key.DirectionCenter || it.key == Key.Enter || it.key == Key.NumPadEnter
            // Every other key, including the D-pad arrows, returns false so focus movement keeps
            // working. The tap detector is keyed on Unit and never restarts, so it relies on click
            // to reach the latest lambda.
            if (it.type == KeyEventType.KeyDown && isSelect) { click(); true } else false
        }
        .pointerInput(Unit) { detectTapGestures { click() } }
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .border(if (focused) TvDimens.focusBorder else 0.dp, if (focused) focusColor else Color.Transparent, shape)
        .clip(shape)
}

/**
 * Adds the requester only when one is given. Callers place it before tvFocusable so that
 * requestFocus lands on the focusable added there.
 */
private fun Modifier.requester(focusRequester: FocusRequester?): Modifier =
    if (focusRequester != null) focusRequester(focusRequester) else this

/** 大屏按钮：主按钮为焦点色底；禁用时仍可聚焦，但确认不触发。 */
@Composable
fun TvButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    enabled: Boolean = true,
    icon: IconGlyph? = null,
    focusRequester: FocusRequester? = null,
) {
    // This is the text and icon colour, and disabled wins over primary. The fill below also needs
    // primary && enabled, so a disabled primary button shows tertiary text on panelHigh.
    val content = when {
        !enabled -> TvColors.textTertiary
        primary -> TvColors.focusDark
        else -> TvColors.textPrimary
    }
    Row(
        modifier = modifier
            .height(TvDimens.buttonHeight)
            .requester(focusRequester)
            .tvFocusable(RoundedCornerShape(13.dp), focusScale = 1.04f, focusColor = Color.White) { if (enabled) onClick() }
            .background(if (primary && enabled) TvColors.focus else TvColors.panelHigh)
            .padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            XjkIcon(glyph = icon, contentDescription = null, tint = content, size = 20.dp)
            Spacer(Modifier.width(10.dp))
        }
        Text(text, color = content, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** 选择片：选中时为焦点色底。 */
@Composable
fun TvChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // RoundedCornerShape(50) means 50 percent corners, so a 42dp-tall chip is a full pill. enabled
    // only gates the click, and nothing changes the chip's look when it is disabled.
    Box(
        modifier = modifier
            .height(42.dp)
            .tvFocusable(RoundedCornerShape(50), focusScale = 1.05f, focusColor = Color.White) { if (enabled) onClick() }
            .background(if (selected) TvColors.focus else TvColors.panelHigh)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) TvColors.focusDark else TvColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}

/** 2:3 海报卡：封面 + 可选进度条，下方标题与可选副标题。 */
@Composable
fun TvPosterCard(
    video: Video,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    progress: Float? = null,
    width: Dp = TvDimens.posterWidth,
    focusRequester: FocusRequester? = null,
) {
    // The column's width comes from the width parameter, and the 2:3 cover derives its height from
    // it at 1.5 times the width, so 160dp gives 240dp.
    Column(modifier.width(width)) {
        // Only the cover is the focus target and click area. The title and subtitle below neither
        // scale nor respond to OK.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .requester(focusRequester)
                .tvFocusable(RoundedCornerShape(12.dp), focusScale = 1.06f, onClick = onClick)
                .background(TvColors.panel),
        ) {
            AsyncImage(
                model = CoverUri.wrap(video.poster),
                contentDescription = video.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            if (progress != null) {
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(TvColors.progressTrack)) {
                    // Progress is clamped to 0..1 before use, so 1.3 draws a full bar and -0.2
                    // draws none. null skips the track entirely.
                    Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(4.dp).background(TvColors.progressActive))
                }
            }
        }
        // The title is one ellipsized line under the cover. The subtitle follows only when it is
        // neither null nor blank.
        Text(
            video.title,
            color = TvColors.textPrimary,
            fontSize = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 10.dp),
        )
        if (!subtitle.isNullOrBlank()) {
            Text(subtitle, color = TvColors.textTertiary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** 分区标题：可带右侧说明文字与「更多」入口。 */
@Composable
fun TvSectionTitle(
    title: String,
    modifier: Modifier = Modifier,
    moreLabel: String? = null,
    onMore: (() -> Unit)? = null,
    trailing: String? = null,
) {
    // trailing is shown whenever it is non-null, even if blank. The link appears only when onMore
    // is given, so moreLabel alone shows nothing. The weighted spacer pushes the link to the right
    // edge.
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = TvColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (trailing != null) {
            Spacer(Modifier.width(12.dp))
            Text(trailing, color = TvColors.textTertiary, fontSize = 14.sp)
        }
        Spacer(Modifier.weight(1f))
        if (onMore != null) {
            // Padding follows tvFocusable, so it lies inside the clipped, scaled area and the
            // focus outline forms a pill around the text.
            Text(
                moreLabel ?: "更多",
                color = TvColors.textSecondary,
                fontSize = 15.sp,
                modifier = Modifier
                    .tvFocusable(RoundedCornerShape(50), focusScale = 1.05f, onClick = onMore)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
    }
}

/** 加载中：转圈 + 可选说明。 */
@Composable
fun TvLoading(text: String? = null, modifier: Modifier = Modifier) {
    // Padding is added to the caller's modifier, so a caller's align, as on the search page,
    // positions the whole padded column. TvEmpty and TvError do the same.
    Column(modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = TvColors.focus, modifier = Modifier.size(40.dp))
        if (text != null) {
            Spacer(Modifier.height(14.dp))
            Text(text, color = TvColors.textSecondary, fontSize = 16.sp)
        }
    }
}

/** 空状态文字。 */
@Composable
fun TvEmpty(message: String, modifier: Modifier = Modifier) {
    Text(message, color = TvColors.textSecondary, fontSize = 18.sp, modifier = modifier.padding(24.dp))
}

/** 错误信息 + 可聚焦的「重试」按钮。 */
@Composable
fun TvError(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // Retry is a primary TvButton, so it can take focus and fire on OK like any other button.
    Column(modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = TvColors.error, fontSize = 18.sp)
        Spacer(Modifier.height(18.dp))
        TvButton(text = "重试", onClick = onRetry, primary = true)
    }
}

/** 列表行：图标、标题与说明，右侧为当前值。 */
@Composable
fun TvListRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    detail: String? = null,
    value: String? = null,
    icon: IconGlyph? = null,
    focusRequester: FocusRequester? = null,
) {
    // focusScale 1.01 keeps a full-width row's growth small: a 1000dp row grows by only 10dp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(TvDimens.listRowHeight)
            .requester(focusRequester)
            .tvFocusable(RoundedCornerShape(14.dp), focusScale = 1.01f, onClick = onClick)
            .background(TvColors.panel)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            XjkIcon(glyph = icon, contentDescription = null, tint = TvColors.focus, size = 22.dp)
            Spacer(Modifier.width(14.dp))
        }
        // The text column takes the width left after the icon and value, and a long detail is
        // ellipsized within it.
        Column(Modifier.weight(1f)) {
            Text(title, color = TvColors.textPrimary, fontSize = 18.sp, maxLines = 1)
            if (!detail.isNullOrBlank()) {
                Text(detail, color = TvColors.textTertiary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (value != null) {
            Text(value, color = TvColors.textSecondary, fontSize = 16.sp, maxLines = 1)
        }
    }
}

/** 开关行：确认键切换 [checked]。 */
@Composable
fun TvToggleRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    detail: String? = null,
) {
    // The row holds no state. It asks for the opposite of checked, so the shown 开 or 关 only
    // changes once the caller passes the new value back.
    TvListRow(
        title = title,
        onClick = { onCheckedChange(!checked) },
        modifier = modifier,
        detail = detail,
        value = if (checked) "开" else "关",
    )
}
