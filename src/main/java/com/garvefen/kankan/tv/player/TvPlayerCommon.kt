/*
 * Reusable pieces of the remote-driven player overlay, built on the TvColors and TvDimens tokens
 * and the tvFocusable modifier. Buttons can report focus to a TvControlFocusTracker under a
 * focusId and can leave D-pad traversal via focusLocked = false, while cells scroll themselves
 * into view on focus through bringIntoViewOnFocus. Notices time out on their own and hand their id
 * back, and two formatters turn speeds and episode names into labels.
 */
package com.garvefen.kankan.tv.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvefen.kankan.core.player.PlayerNotice
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.TvDimens
import com.garvefen.kankan.tv.ui.tvFocusable
import com.garvefen.kankan.ui.icons.IconGlyph
import com.garvefen.kankan.ui.icons.XjkIcon
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Wrapped in composed so each element keeps its own requester and scope across recompositions;
 * every focus gain asks scrollable parents to reveal the element, and losing focus does nothing.
 */
fun Modifier.bringIntoViewOnFocus(): Modifier = composed {
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    this
        .bringIntoViewRequester(requester)
        .onFocusChanged { state ->
            if (state.isFocused) {
                // bringIntoView suspends while onFocusChanged is a plain callback, so the request
                // is launched on the remembered scope, which is cancelled when the element leaves
                // composition.
                scope.launch {
                    // 滚动只是偏好，bring-into-view 失败时忽略异常。
                    runCatching { requester.bringIntoView() }
                }
            }
        }
}

val TvPlayerDrawerWidth = 460.dp

/** 遥控器播放器共用的文字按钮。 */
@Composable
fun TvPlayerButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: IconGlyph? = null,
    enabled: Boolean = true,
    selected: Boolean = false,
    focusRequester: FocusRequester? = null,
    focusLocked: Boolean = true,
    focusId: String? = null,
    tracker: TvControlFocusTracker? = null,
    horizontalPadding: Dp = 18.dp,
    spacerBefore: Dp = 0.dp,
) {
    // Disabled wins over selected, so a disabled button never shows the focus colour.
    val contentColor = when {
        !enabled -> TvColors.textTertiary
        selected -> TvColors.focus
        else -> TvColors.textPrimary
    }
    // Background follows the same order as contentColor: a 55% alpha panel when disabled, a 16%
    // focus tint when selected, otherwise a 92% alpha high panel.
    val background = when {
        !enabled -> TvColors.panel.copy(alpha = 0.55f)
        selected -> TvColors.focus.copy(alpha = 0.16f)
        else -> TvColors.panelHigh.copy(alpha = 0.92f)
    }
    val buttonShape = RoundedCornerShape(13.dp)
    // spacerBefore is outer start padding, so it leaves a gap before the button instead of
    // widening its background. When the button is disabled or focusLocked is false, canFocus =
    // false makes D-pad navigation skip it, and the tracker is notified only when both tracker and
    // focusId are given.
    Row(
        modifier = modifier
            .padding(start = spacerBefore)
            .height(TvDimens.buttonHeight)
            .then(if (!enabled || !focusLocked) Modifier.focusProperties { canFocus = false } else Modifier)
            .then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
            .then(if (tracker != null && focusId != null) Modifier.onFocusChanged { tracker.onFocusChanged(focusId, it.isFocused) } else Modifier)
            .tvFocusable(buttonShape, focusScale = 1.04f) {
                // enabled is checked again here, so onClick never runs for a disabled button even
                // if this handler is reached.
                if (enabled) onClick()
            }
            .background(background)
            .padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon shares contentColor with the text, so both dim or take the focus colour
        // together; the 8 dp gap exists only when there is an icon.
        if (leadingIcon != null) {
            XjkIcon(
                glyph = leadingIcon,
                contentDescription = null,
                tint = contentColor,
                size = 22.dp,
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(
            text = text,
            color = contentColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Round icon-only control, 52 dp by default. It has no enabled or selected state, so every click
 * reaches onClick and only focusLocked = false removes it from focus traversal; focus tracking
 * needs both tracker and focusId, as in TvPlayerButton.
 */
@Composable
fun TvPlayerIconButton(
    icon: IconGlyph,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 52.dp,
    focusRequester: FocusRequester? = null,
    focusLocked: Boolean = true,
    focusId: String? = null,
    tracker: TvControlFocusTracker? = null,
) {
    Box(
        modifier = modifier
            .size(size)
            .then(if (!focusLocked) Modifier.focusProperties { canFocus = false } else Modifier)
            .then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
            .then(if (tracker != null && focusId != null) Modifier.onFocusChanged { tracker.onFocusChanged(focusId, it.isFocused) } else Modifier)
            .tvFocusable(CircleShape, focusScale = 1.06f) { onClick() }
            .background(Color.Black.copy(alpha = 0.34f)),
        contentAlignment = Alignment.Center,
    ) {
        // Unlike the decorative icon in TvPlayerButton, this icon carries the caller's
        // contentDescription, since it is the control's only label.
        XjkIcon(
            glyph = icon,
            contentDescription = contentDescription,
            tint = TvColors.textPrimary,
            size = 24.dp,
        )
    }
}

/**
 * Panel group heading in the secondary colour, with no focus behaviour.
 */
@Composable
fun TvPanelSection(
    title: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = title,
        modifier = modifier.padding(horizontal = 4.dp, vertical = 6.dp),
        color = TvColors.textSecondary,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun TvPanelHint(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        color = TvColors.textTertiary,
        fontSize = 16.sp,
    )
}

/**
 * A fixed-height row whose title column takes the width left over by a 58 dp minus button, an 88
 * dp centred value and a 58 dp plus button. minusEnabled and plusEnabled let the caller block one
 * direction, for example at a limit; through TvPlayerButton a blocked button turns grey, cannot
 * take focus and ignores clicks.
 */
@Composable
fun TvStepperRow(
    title: String,
    value: String,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    minusEnabled: Boolean = true,
    plusEnabled: Boolean = true,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(TvDimens.listRowHeight)
            .background(TvColors.panel, RoundedCornerShape(12.dp))
            .padding(start = 18.dp, end = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = TvColors.textPrimary,
                fontSize = 17.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null or blank subtitle adds nothing, leaving the title alone in the column.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    modifier = Modifier.padding(top = 2.dp),
                    color = TvColors.textTertiary,
                    fontSize = 13.sp,
                    maxLines = 1,
                )
            }
        }
        TvPlayerButton(text = "−", onClick = onMinus, modifier = Modifier.width(58.dp), enabled = minusEnabled)
        Text(
            text = value,
            modifier = Modifier.width(88.dp),
            color = TvColors.focus,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        TvPlayerButton(text = "+", onClick = onPlus, modifier = Modifier.width(58.dp), enabled = plusEnabled)
    }
}

/**
 * Selectable entry for panel lists and grids. selected changes only the tint, text colour and
 * weight and never moves focus. bringIntoViewOnFocus comes first in the chain so a focused cell
 * scrolls into view, and the optional focusRequester lets the caller focus a chosen cell.
 */
@Composable
fun TvPlayerCell(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    subtitle: String? = null,
) {
    Column(
        modifier = modifier
            .bringIntoViewOnFocus()
            .then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
            .tvFocusable(RoundedCornerShape(12.dp), focusScale = 1.03f, onClick = onClick)
            .background(if (selected) TvColors.focus.copy(alpha = 0.18f) else TvColors.panelHigh)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = text,
            color = if (selected) TvColors.focus else TvColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
        if (!subtitle.isNullOrBlank()) {
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 2.dp),
                color = TvColors.textTertiary,
                fontSize = 12.sp,
                maxLines = 1,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
fun TvPlayerNoticePill(
    notice: PlayerNotice,
    onExpired: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on notice.id: a new id cancels and restarts the timer, while recomposing with the same
    // id keeps the running one. After 1,800 ms onExpired receives that id so the caller can tell
    // which notice ended; if the pill leaves composition first, the effect is cancelled and
    // onExpired is not called.
    LaunchedEffect(notice.id) {
        delay(1_800)
        onExpired(notice.id)
    }
    Text(
        text = notice.text,
        modifier = modifier
            .background(
                Color(0xCC000000),
                RoundedCornerShape(50),
            )
            .padding(horizontal = 20.dp, vertical = 10.dp),
        color = Color.White,
        fontSize = 16.sp,
    )
}

/**
 * It is larger and bolder than the notice pill and has no timer, so it stays until the caller
 * stops composing it.
 */
@Composable
fun TvSeekHint(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier
            .background(
                Color(0xE6000000),
                RoundedCornerShape(16.dp),
            )
            .padding(horizontal = 28.dp, vertical = 16.dp),
        color = Color.White,
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Rounds to two decimals, then prints one decimal when the second is zero and two otherwise. For
 * example, 1.5 gives "1.5x", 1.25 gives "1.25x", and 0.756 becomes 75.6, rounds to 76, is 0.76 and
 * gives "0.76x". Locale.US keeps the decimal point a dot whatever the device locale.
 */
fun formatSpeed(speed: Float): String {
    val rounded = (speed * 100).roundToInt() / 100f
    // This is true when ten times the value has no fraction: 1.5 × 10 = 15.0 passes, while 1.25 ×
    // 10 = 12.5 does not.
    return if (rounded * 10 == (rounded * 10).toInt().toFloat()) {
        String.format(Locale.US, "%.1fx", rounded)
    } else {
        String.format(Locale.US, "%.2fx", rounded)
    }
}

/**
 * Keeps name only when it contains at least one letter, and Chinese characters count as letters.
 * Otherwise it puts index, padded to two digits and with nothing added, into the 第…集 pattern: (3,
 * "") and (3, "03") both give "第03集", while (12, "EP12") stays "EP12".
 */
fun episodeLabel(index: Int, name: String): String {
    if (name.isBlank()) return "第%02d集".format(index)
    return if (name.any(Char::isLetter)) name else "第%02d集".format(index)
}
