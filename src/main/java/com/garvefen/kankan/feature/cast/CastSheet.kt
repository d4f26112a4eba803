/*
 * Shows a bottom sheet for choosing a DLNA cast device and, once connected, for sending and
 * controlling playback. CastSheet collects the controller's state, device list and scanning flag,
 * and uses the current state to pick a view. A Casting state shows ConnectedContent; every other
 * state shows DiscoverContent. User taps travel back up as lambdas that call the controller, so
 * the child composables hold no cast state of their own. The manual-address toggle and the typed
 * text are the only local state, remembered in CastSheet and passed down. formatTime turns the
 * position and duration in milliseconds into clock text.
 */
package com.garvefen.kankan.feature.cast

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garvefen.kankan.core.cast.CastController
import com.garvefen.kankan.core.cast.CastDevice
import com.garvefen.kankan.core.cast.CastMedia
import com.garvefen.kankan.core.cast.CastState
import com.garvefen.kankan.ui.components.SheetHeader
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.IconGlyph
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * 投屏设备选择面板。
 *
 * 状态机（详见 [CastState]）：
 * - Idle / Error：显示设备列表 + 手动 IP 兜底；点设备 → connectAsync。
 * - Connecting：选中的设备行变 spinner。
 * - Casting：显示已连接设备 + 大「继续播放 / 暂停」+「停止投屏」按钮。
 *   如果当前页已经准备好 [media]，会直接显示「开始投屏」按钮。
 */
@Composable
fun CastSheet(
    controller: CastController,
    media: CastMedia?,
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    startPositionMs: Long = 0L,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Each
    // emission from these three flows recomposes the sheet.
    val castState by controller.state.collectAsStateWithLifecycle()
    val devices by controller.devices.collectAsStateWithLifecycle()
    val scanning by controller.scanning.collectAsStateWithLifecycle()
    // The scope belongs to this composition, so a cast launched from it is cancelled when the
    // sheet leaves the screen.
    val scope = rememberCoroutineScope()

    // 手动 IP 模式开关（用户切换 "找不到设备 → 手动输入"）
    var manualMode by remember { mutableStateOf(false) }
    // Lives only as long as the sheet is composed, so closing and reopening the sheet clears the
    // typed address. The parent cuts input to 80 characters before storing it.
    var manualInput by remember { mutableStateOf("") }

    // 首次打开 + 当前没有设备且没在投屏：开始扫描
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once each time the sheet enters composition. It
        // reads the flows' current values directly instead of the collected state. It starts a
        // scan only when no devices are known and nothing is casting, so reopening the sheet keeps
        // an existing list or session as it is.
        if (controller.devices.value.isEmpty() && !controller.state.value.isCasting) {
            controller.scan()
        }
    }

    // castState is a single value, so at most one of these three casts is non-null. Any other
    // state leaves all three null, which shows the plain device list with no spinner row and no
    // error.
    val casting = castState as? CastState.Casting
    val connecting = castState as? CastState.Connecting
    val error = (castState as? CastState.Error)?.message

    // Full-screen scrim: a tap anywhere outside the panel calls onDismiss. indication = null
    // removes the ripple across the dimmed area.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.48f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            ),
    ) {
        // The panel's own clickable has an empty handler. It consumes taps so they never reach the
        // scrim's dismiss handler; without it, any tap inside the sheet would close it.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { /* 拦截点击穿透 */ },
            color = Xjk.bg,
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            shadowElevation = 12.dp,
        ) {
            Column(
                modifier = Modifier.padding(bottom = 14.dp),
            ) {
                SheetHeader(
                    title = "投屏",
                    onDismiss = onDismiss,
                )

                Column(
                    modifier = Modifier.padding(horizontal = 18.dp),
                ) {
                    // A Casting state always wins, even when an error or an earlier connection
                    // attempt exists elsewhere. The discovery list returns only after the
                    // controller leaves Casting.
                    if (casting != null) {
                        ConnectedContent(
                            casting = casting,
                            media = media,
                            title = title,
                            startPositionMs = startPositionMs,
                            onCast = {
                                if (media != null) {
                                    // ConnectedContent only offers this button when media is
                                    // non-null, but media is nullable here, so the check is
                                    // repeated. The cast call runs in the composition scope and
                                    // carries the page's start position.
                                    scope.launch { controller.cast(media, title, startPositionMs) }
                                }
                            },
                            onPlay = { controller.play() },
                            onPause = { controller.pause() },
                            onStop = { controller.stopCasting() },
                        )
                    } else {
                        // selected is the device from a Connecting state, so only that row shows a
                        // spinner. Manual input is cut to 80 characters as typed, then trimmed
                        // before connecting, and blank input is ignored. Rescan uses the async
                        // call because it runs from a click handler, not inside a coroutine.
                        DiscoverContent(
                            devices = devices,
                            scanning = scanning,
                            selected = connecting?.device,
                            error = error,
                            manualMode = manualMode,
                            manualInput = manualInput,
                            onManualInputChange = { manualInput = it.take(80) },
                            onToggleManual = { manualMode = !manualMode },
                            onConnectManual = {
                                val s = manualInput.trim()
                                if (s.isNotBlank()) controller.connectManualAsync(s)
                            },
                            onRescan = { controller.scanAsync() },
                            onConnect = { controller.connectAsync(it) },
                        )
                    }

                    // Placed after the if/else so the support note appears in both the connected
                    // view and the discovery view.
                    Text(
                        text = "仅支持 DLNA 设备（智能电视 / 电视盒子），手机与电视需在同一 Wi-Fi；不支持 Chromecast / AirPlay。",
                        color = Xjk.textTertiary,
                        fontSize = 10.sp,
                        lineHeight = 15.sp,
                        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                    )
                }
            }
        }
    }
}

/**
 * Has two modes, chosen by casting.title. A blank title means a device is connected but nothing
 * has been pushed yet. A non-blank title means media is playing on the TV, so the title, progress
 * line and controls are shown.
 */
@Composable
private fun ConnectedContent(
    casting: CastState.Casting,
    media: CastMedia?,
    title: String,
    startPositionMs: Long,
    onCast: () -> Unit,
    onPlay: () -> Unit,
    onPause: () -> Unit,
    onStop: () -> Unit,
) {
    Spacer(Modifier.height(12.dp))

    // Always drawn with connected = true, which gives the selected background, the connected icon
    // and the badge.
    DeviceCard(device = casting.device, connected = true)

    // 投屏过程中的错误
    if (casting.error != null) {
        // A playback error is shown above both modes, so the user keeps the controls or the start
        // button while seeing it.
        Text(
            text = casting.error,
            color = Xjk.error,
            fontSize = 11.sp,
            lineHeight = 16.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }

    // A blank title is taken to mean nothing has been sent. If the controller leaves the title
    // blank after a cast, the start button stays on screen.
    if (casting.title.isBlank()) {
        // 尚未开始推送：展示「开始投屏」按钮
        if (media != null) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = "准备投屏：${title.ifBlank { "当前视频" }}",
                color = Xjk.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            // Only the wording depends on startPositionMs. For example, 0 gives the
            // from-the-beginning text and 90000 gives the continue-from-here text. The actual
            // position is passed through onCast.
            Text(
                text = if (startPositionMs > 0) {
                    "将从当前进度继续播放"
                } else {
                    "将从片头开始播放"
                },
                color = Xjk.textTertiary,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
            // The click is wrapped in a new lambda, so the parent's media check and launch run on
            // each tap.
            PrimaryButton(
                text = "开始投屏",
                modifier = Modifier.padding(top = 12.dp),
                onClick = { onCast() },
            )
        } else {
            Spacer(Modifier.height(10.dp))
            Text(
                text = "已连接。进入播放页后点投屏，就能把当前视频送到电视。",
                color = Xjk.textTertiary,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.height(10.dp))
        // Disconnect uses the same stopCasting callback as the stop button in playing mode.
        SecondaryButton(text = "断开连接", onClick = onStop)
    } else {
        // 已在推送中
        Spacer(Modifier.height(12.dp))
        Text(
            text = casting.title,
            color = Xjk.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Worked example: playing, position 65000 and duration 3725000 with relay on gives "电视正在播放
        // · 01:05 / 1:02:05 · 本机中转". If durationMs is 0 or less, the time pair is left out,
        // because the position alone has no total to show against.
        val sub = buildString {
            append(if (casting.playing) "电视正在播放" else "电视已暂停")
            if (casting.durationMs > 0) {
                append(" · ")
                append(formatTime(casting.positionMs))
                append(" / ")
                append(formatTime(casting.durationMs))
            }
            // 标注经本机中转
            if (casting.viaRelay) append(" · 本机中转")
        }
        Text(
            text = sub,
            color = Xjk.textSecondary,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 4.dp),
        )

        Row(
            modifier = Modifier.padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both the icon and the action come from casting.playing at the last composition. A
            // tap sends pause while playing and play while paused, and the label flips after the
            // controller emits a new state.
            ControlButton(
                glyph = if (casting.playing) AppIcons.pause else AppIcons.play,
                label = if (casting.playing) "暂停" else "继续",
                onClick = { if (casting.playing) onPause() else onPlay() },
            )
            ControlButton(
                glyph = AppIcons.castOff,
                label = "停止投屏",
                onClick = onStop,
            )
        }
    }
}

/**
 * Card for a single device. connected switches the background, the icon and the trailing badge
 * together.
 */
@Composable
private fun DeviceCard(device: CastDevice, connected: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (connected) Xjk.chipSelectedBg else Xjk.surface)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(Xjk.brandSoft),
            contentAlignment = Alignment.Center,
        ) {
            XjkIcon(
                if (connected) AppIcons.castConnected else AppIcons.cast,
                null,
                size = 20.dp,
                tint = Xjk.brand,
            )
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column the width left over after the icon and badge. Long
        // names are then cut with an ellipsis instead of pushing the badge off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = device.displayName,
                color = Xjk.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Unlike DeviceRow, the subtitle is always drawn here, so a blank subtitle still takes
            // up an empty line.
            Text(
                text = device.subtitle,
                color = Xjk.textTertiary,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (connected) {
            Text(
                text = "已连接",
                color = Xjk.chipSelectedText,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Xjk.bg.copy(alpha = 0.6f))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
    }
}

/**
 * Has no state of its own: every value comes from CastSheet and every action goes back through a
 * callback. Any new field has to be hoisted the same way.
 */
@Composable
private fun DiscoverContent(
    devices: List<CastDevice>,
    scanning: Boolean,
    selected: CastDevice?,
    error: String?,
    manualMode: Boolean,
    manualInput: String,
    onManualInputChange: (String) -> Unit,
    onToggleManual: () -> Unit,
    onConnectManual: () -> Unit,
    onRescan: () -> Unit,
    onConnect: (CastDevice) -> Unit,
) {
    Spacer(Modifier.height(10.dp))

    // The spinner row is shown on top of the list instead of replacing it, so devices found
    // earlier stay tappable during a rescan.
    if (scanning) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
        ) {
            CircularProgressIndicator(
                strokeWidth = 2.dp,
                modifier = Modifier.size(16.dp),
                color = Xjk.brand,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "正在搜索局域网设备…",
                color = Xjk.textSecondary,
                fontSize = 12.sp,
            )
        }
    }

    if (error != null) {
        Text(
            text = error,
            color = Xjk.error,
            fontSize = 11.sp,
            lineHeight = 16.sp,
            modifier = Modifier.padding(bottom = 8.dp),
        )
    }

    // There are three cases. No devices and not scanning shows the empty state with its own rescan
    // button. Any devices shows the list. No devices while scanning shows only the spinner row
    // above.
    if (devices.isEmpty() && !scanning) {
        // 空状态
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            XjkIcon(AppIcons.cast, null, size = 36.dp, tint = Xjk.textTertiary)
            Spacer(Modifier.height(8.dp))
            Text(
                text = "没有找到可投屏设备",
                color = Xjk.textPrimary,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "确认电视已开机、支持 DLNA，且和手机连在同一个 Wi-Fi。",
                color = Xjk.textTertiary,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
            Spacer(Modifier.height(12.dp))
            SecondaryButton(text = "重新搜索", onClick = onRescan)
        }
    } else if (devices.isNotEmpty()) {
        // The height is capped at 260dp and scrolls, so long lists do not push the manual-entry
        // controls off the sheet. This is a plain Column, not a lazy list, so every row is
        // composed.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 260.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Rows are matched by id, not by object identity. When selected is null, no row is
            // marked as connecting. Only the matching row is disabled, so the other rows can still
            // be tapped during a connect.
            devices.forEach { device ->
                DeviceRow(
                    device = device,
                    connecting = selected?.id == device.id,
                    onClick = { onConnect(device) },
                )
            }
        }
    }

    // 底部锚点：手动 IP / 重新搜索
    Spacer(Modifier.height(8.dp))
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tapping this text only flips manualMode. The field below appears or disappears, and
        // nothing is sent to the controller.
        Text(
            text = if (manualMode) "手动输入设备地址" else "找不到？手动输入 IP",
            color = Xjk.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onToggleManual)
                .padding(vertical = 6.dp),
        )
        Spacer(Modifier.weight(1f))
        // The inline rescan link is hidden when the empty state already shows a rescan button,
        // while a scan is running, and in manual mode.
        if (!manualMode && !scanning && devices.isNotEmpty()) {
            Text(
                text = "重新搜索",
                color = Xjk.brand,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onRescan)
                    .padding(horizontal = 4.dp, vertical = 6.dp),
            )
        }
    }

    if (manualMode) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Edits go through the parent's handler, which stores at most 80 characters. The
            // placeholder is only a hint and does no validation.
            OutlinedTextField(
                value = manualInput,
                onValueChange = onManualInputChange,
                modifier = Modifier.weight(1f),
                label = { Text("设备地址") },
                placeholder = { Text("192.168.1.100") },
                singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            // One condition drives the background, the enabled flag and the text colour, so the
            // button looks disabled exactly when it is. Connecting is blocked while a scan runs.
            // The parent still trims and checks for blank input before calling the controller.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (manualInput.isNotBlank() && !scanning) Xjk.brand else Xjk.surfaceAlt)
                    .clickable(enabled = manualInput.isNotBlank() && !scanning, onClick = onConnectManual)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                Text(
                    text = "连接",
                    color = if (manualInput.isNotBlank() && !scanning) Color.White else Xjk.textTertiary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * A tappable row for a discovered device. While its connect is in progress, the row is disabled
 * and shows a spinner instead of the arrow.
 */
@Composable
private fun DeviceRow(
    device: CastDevice,
    connecting: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = !connecting, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(Xjk.surfaceAlt),
            contentAlignment = Alignment.Center,
        ) {
            XjkIcon(AppIcons.cast, null, size = 18.dp, tint = Xjk.textSecondary)
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = device.displayName,
                color = Xjk.textPrimary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank subtitle is skipped, so the name stays vertically centred on its own.
            if (device.subtitle.isNotBlank()) {
                Text(
                    text = device.subtitle,
                    color = Xjk.textTertiary,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The spinner replaces the forward arrow. Because the row is disabled at the same time,
        // repeated taps during a connect do nothing.
        if (connecting) {
            CircularProgressIndicator(
                strokeWidth = 2.dp,
                modifier = Modifier.size(16.dp),
                color = Xjk.brand,
            )
        } else {
            XjkIcon(AppIcons.forward, null, size = 16.dp, tint = Xjk.textTertiary)
        }
    }
}

/**
 * Full width and 44dp tall, with a 22dp corner radius, half the height, so the ends are fully
 * round.
 */
@Composable
private fun PrimaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Xjk.brand)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Xjk.textOnBrand,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun SecondaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // No width modifier, so the button wraps its label plus 18dp padding on each side. The 19dp
    // radius is half of 38dp, which gives a pill shape, and the border uses the same shape so it
    // follows the clip.
    Box(
        modifier = modifier
            .height(38.dp)
            .clip(RoundedCornerShape(19.dp))
            .border(1.dp, Xjk.divider, RoundedCornerShape(19.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Xjk.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * RoundedCornerShape(50) is a percentage, so the corners stay fully rounded whatever width the
 * icon and label need.
 */
@Composable
private fun ControlButton(
    glyph: IconGlyph,
    label: String,
    onClick: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Xjk.surfaceAlt)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
    ) {
        XjkIcon(glyph, null, size = 16.dp, tint = Xjk.textPrimary)
        Spacer(Modifier.width(6.dp))
        Text(
            text = label,
            color = Xjk.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

private fun formatTime(ms: Long): String {
    // Negative input is clamped to 0 and the leftover milliseconds are dropped. For example,
    // 3725999 becomes 3725 seconds, which is h=1, m=2, s=5.
    val totalSec = (ms.coerceAtLeast(0L) / 1000L).toInt()
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    // Hours appear only when h > 0, so 65000 ms gives "01:05" and 3725000 ms gives "1:02:05".
    // Locale.US keeps the output in ASCII digits whatever the device's locale.
    return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, s)
    else "%02d:%02d".format(Locale.US, m, s)
}
