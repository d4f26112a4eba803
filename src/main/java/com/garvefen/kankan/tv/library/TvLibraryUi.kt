/*
 * Shared helpers for the TV library and settings screens: pure functions that turn durations, byte
 * counts, cache sizes and timestamps into display strings, and composables for group labels, info
 * rows, an option dialog, an about dialog, a toast bar, record rows and an empty state. The
 * formatters read only their argument, apart from the relative-time helper, which also reads the
 * system clock. The option dialog, about dialog and empty state use the same focus pattern. Each
 * one remembers a FocusRequester, waits 120 ms inside a one-shot LaunchedEffect, and then requests
 * focus, so that D-pad focus starts on a chosen element.
 */
package com.garvefen.kankan.tv.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.garvefen.kankan.core.image.CoverUri
import com.garvefen.kankan.tv.ui.TvButton
import com.garvefen.kankan.tv.ui.TvChip
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.TvDialogPanel
import com.garvefen.kankan.tv.ui.TvDimens
import com.garvefen.kankan.tv.ui.tvFocusable
import com.garvefen.kankan.ui.icons.IconGlyph
import com.garvefen.kankan.ui.icons.XjkIcon

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

// 媒体库 / 设置共用的 UI 件：格式化函数、分组标题、信息行、选项弹窗、关于弹窗、提示条、记录行。

/** 时钟格式化：< 1 小时走 %02d:%02d，≥ 1 小时走 H:MM:SS；非法值 → 00:00。 */
internal fun tvFormatClock(ms: Long): String {
    // Zero or negative durations all collapse to "00:00".
    if (ms <= 0) return "00:00"
    // Integer division drops the sub-second remainder. For example, 3_725_000 ms gives total 3725,
    // so h=1, m=2, s=5 and the result is "1:02:05". A value of 65_000 ms gives "01:05". Hours are
    // neither padded nor capped.
    val total = ms / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

/** 字节数格式化：负数 / 0 → "0 B"，B → KB → MB → GB 四档。 */
internal fun tvFormatBytes(bytes: Long): String {
    // Negative sizes are shown as "0 B" rather than with a sign.
    if (bytes <= 0) return "0 B"
    val kb = 1024.0
    val mb = kb * 1024.0
    val gb = mb * 1024.0
    // The Long is compared against Double thresholds in 1024 steps. For example, 1536 gives "2 KB"
    // because %.0f rounds 1.5 up, and 5_242_880 gives "5.0 MB". The decimal separator follows the
    // default locale used by format.
    return when {
        bytes < kb -> "$bytes B"
        bytes < mb -> "%.0f KB".format(bytes / kb)
        bytes < gb -> "%.1f MB".format(bytes / mb)
        else -> "%.2f GB".format(bytes / gb)
    }
}

/** 倍速格式化：尾位小数为 0 → 精简一位 1.0x/1.5x；否则两位 1.25x。 */
internal fun tvFormatSpeed(speed: Float): String =
    if ((speed * 100).toInt() % 10 == 0) "%.1f".format(speed) + "x" else "%.2f".format(speed) + "x"

/** 磁盘缓存上限槽值格式化：≤ 0 = "关闭"；≥ 1024 MB 用整数 GB，其余 MB 整数。 */
internal fun tvFormatDiskCache(mb: Int): String = when {
    // Any non-positive slot value means the cache is off.
    mb <= 0 -> "关闭"
    // Integer division truncates. For example, 1536 MB shows as "1 GB", and 3072 MB shows as "3
    // GB".
    mb >= 1024 -> "${mb / 1024} GB"
    else -> "$mb MB"
}

/** 相对时间：1 分钟内"刚刚" / N 分钟前 / N 小时前 / 昨天 / N 天前 / ≥30 天走 "MM-dd"。 */
internal fun tvRelativeTime(updatedAt: Long): String {
    // Timestamps in the future give a negative difference, which is clamped to 0, so they read as
    // "just now".
    val delta = (System.currentTimeMillis() - updatedAt).coerceAtLeast(0)
    return when {
        // Each branch checks an upper bound, so the first match wins. For example, 90 minutes
        // gives "1 hour ago", 30 hours gives "yesterday", and 3.5 days gives "3 days ago".
        delta < 60_000L -> "刚刚"
        delta < 60 * 60_000L -> "${delta / 60_000L} 分钟前"
        delta < 24 * 60 * 60_000L -> "${delta / (60 * 60_000L)} 小时前"
        delta < 48 * 60 * 60_000L -> "昨天"
        // The 30L forces Long arithmetic. The Int product 30*24*60*60_000 = 2_592_000_000 would
        // overflow Int's maximum of 2_147_483_647. Anything older than this falls through to a
        // month-day date with no year.
        delta < 30L * 24 * 60 * 60_000L -> "${delta / (24 * 60 * 60_000L)} 天前"
        else -> SimpleDateFormat("MM-dd", Locale.getDefault()).format(Date(updatedAt))
    }
}

/** 分组标题（14sp 弱化色小标题，左缩进 20dp）。 */
@Composable
internal fun TvGroupLabel(title: String, modifier: Modifier = Modifier) {
    // Only the start, top and bottom insets are set, which gives a left-indented label sitting
    // tight above its group.
    Text(
        text = title,
        modifier = modifier.padding(start = 20.dp, top = 14.dp, end = 0.dp, bottom = 4.dp),
        color = TvColors.textTertiary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** 设置型信息行：左标题 + 右纯展示值（非可点操作行）。无焦点。 */
@Composable
internal fun TvInfoRow(title: String, value: String, modifier: Modifier = Modifier) {
    // The row has no click or focus modifier, so D-pad navigation passes over it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(TvDimens.listRowHeight)
            .clip(RoundedCornerShape(12.dp))
            .background(TvColors.panel.copy(alpha = 0.6f))
            .padding(horizontal = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A weighted child is measured after the unweighted value text, so the value keeps its
        // natural width and the title takes what is left, ellipsizing when it is long.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = TvColors.textSecondary,
            fontSize = 17.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The value is limited to one line but sets no overflow, so overlong values are cut rather
        // than ellipsized.
        Text(
            text = value,
            color = TvColors.textSecondary,
            fontSize = 16.sp,
            maxLines = 1,
        )
    }
}

/**
 * 选项弹窗：标题 + chip 网格（每排 columns 个）+ 底部"取消"按钮。chip 点击直接回调 onSelect；
 * 默认焦点落当前选中项（选中项为空或越界时落首项）。
 */
@Composable
internal fun TvOptionDialog(
    title: String,
    options: List<String>,
    selectedIndex: Int?,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
    columns: Int = 3,
) {
    // One requester is attached to a single chip, the one at defaultFocusIndex.
    val focusRequester = remember { FocusRequester() }
    // A null or out-of-range selection falls back to the first chip. For example, selectedIndex 5
    // with 3 options focuses index 0.
    val defaultFocusIndex = selectedIndex?.takeIf { it in options.indices } ?: 0
    // The Unit key means this runs once when the dialog enters composition, not again when the
    // selection changes.
    LaunchedEffect(Unit) {
        delay(120)
        // requestFocus throws if the requester is attached to no node, for example when options is
        // empty. runCatching swallows that failure.
        runCatching { focusRequester.requestFocus() }
    }
    TvDialogPanel(
        title = title,
        onDismiss = onDismiss,
        width = 720.dp,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // chunked splits the indices into rows. For example, 7 options with columns 3 give
            // [0,1,2], [3,4,5], [6]. columns must be positive, because chunked rejects a size of 0
            // or less.
            options.indices.chunked(columns).forEach { rowIndices ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The highlight compares against the raw selectedIndex, so an out-of-range
                    // selection highlights no chip while focus still lands on the first chip.
                    rowIndices.forEach { index ->
                        TvChip(
                            label = options[index],
                            selected = index == selectedIndex,
                            onClick = { onSelect(index) },
                            modifier = if (index == defaultFocusIndex) Modifier.focusRequester(focusRequester) else Modifier,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(26.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel routes to the same onDismiss that the panel itself receives.
            TvButton(
                text = "取消",
                onClick = onDismiss,
            )
        }
    }
}

/** 关于弹窗：左对齐一组"字段 — 值"行 + 底部单"知道了"按钮。 */
@Composable
internal fun TvAboutDialog(versionName: String, onDismiss: () -> Unit) {
    // This requester is attached to the "Got it" button, so focus opens on the only action.
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        delay(120)
        runCatching { focusRequester.requestFocus() }
    }
    TvDialogPanel(
        title = "关于幕间",
        onDismiss = onDismiss,
        width = 720.dp,
    ) {
        // 固定高度 + 内部纵向滚动：内容较长时各行仍可滚动查看
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(170.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Each entry is a fixed label–value pair rendered through AboutLine inside the 170 dp
            // scroll area.
            AboutLine("应用", "幕间 TV 大屏版")
            AboutLine("版本", "v$versionName")
            AboutLine("用途", "个人学习与影视资料整理，不做任何商业用途")
            AboutLine("声明", "影视内容与海报版权归各自权利人所有；本应用不存储任何视频文件，播放地址来自公开网络接口。")
            AboutLine("反馈", "如遇播放问题，请先在有线/无线网络之间切换后重试。")
        }
        Spacer(Modifier.height(18.dp))
        Text(
            text = "© 2026 幕间 · 仅供学习交流",
            color = TvColors.textTertiary,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(22.dp))
        Row {
            // As the primary button, it receives the delayed focus request from above.
            TvButton(
                text = "知道了",
                onClick = onDismiss,
                primary = true,
                focusRequester = focusRequester,
            )
        }
    }
}

/**
 * The label column has a fixed width of 72 dp, so all values start at the same x. The weighted
 * value wraps over several lines at a 24 sp line height.
 */
@Composable
private fun AboutLine(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.width(72.dp),
            color = TvColors.textTertiary,
            fontSize = 15.sp,
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = TvColors.textSecondary,
            fontSize = 16.sp,
            lineHeight = 24.sp,
        )
    }
}

/**
 * 提示条：message 为 null/空白 = 不显示；非空 = 圆角深色底上以焦点色显示文字。
 * 不会自动消失，由调用方清空 message。
 */
@Composable
internal fun TvToastBar(message: String?, modifier: Modifier = Modifier) {
    // Returning early emits nothing, so the bar takes no space while there is no message.
    if (message.isNullOrBlank()) return
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(TvColors.panelHigh)
            .padding(horizontal = 22.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = message,
            color = TvColors.focus,
            fontSize = 16.sp,
        )
    }
}

/**
 * 媒体库记录行：左海报缩略图 + 中标题/副标题 + 右单个圆形动作按钮，整行可聚焦、点击打开。
 * progress 非 null 时在海报底沿画 4dp 进度条（取值夹在 0..1）。
 */
@Composable
internal fun TvRecordRow(
    title: String,
    poster: String,
    subtitle: String,
    actionIcon: IconGlyph,
    actionDescription: String,
    onOpen: () -> Unit,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
    progress: Float? = null,
    focusRequester: FocusRequester? = null,
) {
    // The optional requester is chained before tvFocusable, which lets a caller choose which row
    // gets initial focus. Clicking the row itself opens the record.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(96.dp)
            // 可选的外部焦点请求器，供调用方指定初始焦点
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .tvFocusable(RoundedCornerShape(14.dp), 1.01f, onClick = onOpen)
            .background(TvColors.panel)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 海报缩略图 112×64：封面铺满，可选进度条贴底
        Box(
            modifier = Modifier
                .width(112.dp)
                .height(64.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(TvColors.panelHigh),
            contentAlignment = Alignment.TopStart,
        ) {
            // Crop fills the 112×64 box and trims any overflow. The box's panelHigh background
            // shows until the image loads or when it fails.
            AsyncImage(
                model = CoverUri.wrap(poster),
                contentDescription = title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize(),
            )
            // The track is drawn only when a progress value is given, so null means no bar at all,
            // not an empty one.
            if (progress != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(TvColors.progressTrack)
                        .align(Alignment.BottomCenter),
                ) {
                    // The fill fraction is clamped. For example, 0.35 fills about 39 dp of 112 dp,
                    // 1.4 fills the whole track, and -0.2 fills none of it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress.coerceIn(0f, 1f))
                            .height(4.dp)
                            .background(TvColors.progressActive),
                    )
                }
            }
        }
        Spacer(Modifier.width(20.dp))
        // The weighted text column takes the width left between the thumbnail and the action
        // button, so long titles ellipsize instead of pushing the button off.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = TvColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = subtitle,
                color = TvColors.textSecondary,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(16.dp))
        // 右侧圆形动作按钮 56dp，聚焦放大 1.06 倍
        Box(
            modifier = Modifier
                .size(56.dp)
                .tvFocusable(RoundedCornerShape(50), 1.06f, onClick = onAction),
            contentAlignment = Alignment.Center,
        ) {
            XjkIcon(
                actionIcon,
                actionDescription,
                tint = TvColors.textSecondary,
                size = 24.dp,
            )
        }
    }
}

/** 空态：居中文案 + "返回"按钮，进入后自动聚焦该按钮。 */
@Composable
internal fun TvLibraryEmptyState(text: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // This follows the same delayed one-shot focus request as the dialogs, aimed at the "Back"
    // button.
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        delay(120)
        runCatching { focusRequester.requestFocus() }
    }
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The message is centred both ways together with the button below it.
        Text(
            text = text,
            color = TvColors.textTertiary,
            fontSize = 17.sp,
        )
        Spacer(Modifier.height(24.dp))
        TvButton(
            text = "返回",
            onClick = onBack,
            focusRequester = focusRequester,
        )
    }
}
