/*
 * Draws the danmaku settings panel as a scrollable Compose column that keeps none of the settings
 * itself. Each control reads the given DanmakuSettings and reports a change by calling onSettings
 * with a copy in which only one field differs, so the caller must pass the new value back before
 * the UI moves. The only local state is the draft text of the block-word field. Chip rows match
 * settings to fixed label and value lists by position. A status line above the cards shows loading
 * first, then error, then loaded count. Private helpers draw the header, cards, chip rows,
 * sliders, switches and buttons in Xjk theme colors.
 */
package com.garvefen.kankan.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvefen.kankan.core.danmaku.DanmakuSettings
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.IconGlyph
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 弹幕设置面板。
 *
 * 标题「弹幕设置」+ 关闭；下方依次为：弹幕总开关与弹幕源、显示设置、时间校准、屏蔽词。
 *
 * 控件映射（与 [com.garvefen.kankan.core.danmaku.DanmakuSettings] 字段对应）：
 * - 弹幕源 Chip 单选（可横向滚动；无源时显示「暂无可用源」且不可选）
 * - 速度 [SPEED_VALUES] Chip 单选
 * - 字号 [SIZE_VALUES] Chip 单选
 * - 不透明度 Slider 30~100%
 * - 显示区域 Slider 20~100%，取整到 5%
 * - 统一白色 Switch
 * - 时间校准 [OFFSET_VALUES] Chip 单选（本片）
 * - 屏蔽词 = 输入框 + 添加按钮 + 已添加词条 Chip(点词条删除)
 *
 * 「态势行」在标题下、各区块上方：加载中显示小菊花「弹幕加载中…」；
 * 有错误时显示错误色文案与「重试」；否则 [loadedCount] > 0 时显示「已加载 N 条」
 * （可带 [statusSuffix]）与对勾；其余情况不显示。
 *
 * 纯 UI：状态由调用方提升，回调上抛。
 */
// 屏蔽词单条长度上限
private const val MAX_BLOCK_WORD_LENGTH = 20

// 速度 Chip
private val SPEED_LABELS = listOf("0.5x", "1.0x", "1.5x", "2.0x")
/**
 * This list runs in parallel with SPEED_LABELS. The chip index from onSelect reads this list
 * directly, so both lists must keep the same length and order.
 */
private val SPEED_VALUES = listOf(0.5f, 1.0f, 1.5f, 2.0f)

// 字号 Chip，单位 sp
private val SIZE_LABELS = listOf("小", "中", "大")
/**
 * Sizes are matched with a 0.5 tolerance below. For example, a stored 17.8 selects "中", while 17
 * matches no entry and no size chip is highlighted.
 */
private val SIZE_VALUES = listOf(14f, 18f, 22f)

// 时间校准 Chip，单位 ms
private val OFFSET_LABELS = listOf("-0.5s", "0.0s", "+0.5s")
/**
 * Offsets are compared with exact equality below. A stored value such as 250 leaves every chip
 * unselected until the user picks one of these three.
 */
private val OFFSET_VALUES = listOf(-500L, 0L, 500L)

/**
 * @param loading 是否正在加载弹幕
 * @param error 错误文案；非空白时显示错误行与「重试」
 * @param loadedCount 已加载弹幕条数，>0 时顶部展示「已加载 N 条」态势行
 * @param statusSuffix 态势行后缀，空白则省略
 * @param onRetry 错误态「重试」回调
 */
@Composable
fun DanmakuPanel(
    settings: DanmakuSettings,
    sourceNames: List<String>,
    loading: Boolean,
    error: String?,
    onSettings: (DanmakuSettings) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    loadedCount: Int = 0,
    statusSuffix: String = "",
    onRetry: () -> Unit = {},
) {
    // This holds only the unsubmitted block word. It is plain remember, so it is lost when the
    // composition is recreated. Pressing the add button always clears it.
    val keyword = remember { mutableStateOf("") }

    // imePadding adds the keyboard inset so the block-word field can be scrolled into view while
    // typing. verticalScroll lets the cards exceed the available height.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 22.dp),
    ) {
        DanmakuPanelHeader(onClose = onClose)

        // 态势行：加载中 / 错误 / 已加载（各控件上方，纯展示）。
        when {
            // The when branches are checked in order. Loading hides any error or count, and an
            // error hides the count.
            loading -> StatusLine(
                text = "弹幕加载中…",
                showLoading = true,
            )
            // A null or blank error, for example "  ", falls through to the count branch.
            error != null && error.isNotBlank() -> Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight lets the error text take the remaining width and wrap to its two-line
                // limit, while the retry text keeps its own size at the end.
                StatusLine(
                    text = error,
                    color = Xjk.error,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = "重试",
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable(onClick = onRetry)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = Xjk.brand,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // A zero or negative count shows no status line at all.
            loadedCount > 0 -> StatusLine(
                text = buildString {
                    append("已加载 ").append(loadedCount).append(" 条")
                    // The suffix is appended only when it is not blank. For example, count 1200
                    // with suffix "x" gives "已加载 1200 条 · x".
                    if (statusSuffix.isNotBlank()) append(" · ").append(statusSuffix)
                },
                icon = AppIcons.checkCircle,
            )
        }

        // ── 弹幕总开关 + 弹幕源
        SettingsCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("弹幕", color = Xjk.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Text(
                        text = if (settings.enabled) "画面上的滚动 / 顶部 / 底部弹幕" else "已关闭，画面不再显示弹幕",
                        modifier = Modifier.padding(top = 2.dp),
                        color = Xjk.textTertiary,
                        fontSize = 10.sp,
                    )
                }
                // Switching off changes only enabled. Source, speed and the other fields stay in
                // the copy, so switching on again restores them.
                BrandSwitch(
                    checked = settings.enabled,
                    onCheckedChange = { on -> onSettings(settings.copy(enabled = on)) },
                )
            }
            // 无可用源时显示占位项且不可选；选中下标钳位到有效范围
            val sourceOptions = if (sourceNames.isEmpty()) listOf("暂无可用源") else sourceNames
            // The upper bound is floored at 0 because coerceIn throws when max is below min. With
            // no sources the range is 0..0, and with 3 sources a stored index of 5 shows as 2.
            // Only the displayed index is clamped; settings.sourceIndex is not rewritten.
            // showSelection is false for the placeholder, which disables its chip so onSelect
            // never fires for it.
            LabeledChips(
                "弹幕源", sourceOptions,
                settings.sourceIndex.coerceIn(0, (sourceNames.size - 1).coerceAtLeast(0)),
                showSelection = sourceNames.isNotEmpty(),
                scrollable = true,
                onSelect = { onSettings(settings.copy(sourceIndex = it)) },
            )
        }

        // In the display card, the area slider is continuous (steps = 0). Its callback snaps the
        // percentage down to a multiple of 5 using integer division, then clamps it to 20..100.
        // For example, a drag to 0.437 gives 43, then 40, and 0.40 is sent. The hint text repeats
        // the same rounded percentage.
        SettingsCard {
            Text("显示", color = Xjk.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // A tolerance is used because float speeds may not compare exactly. With no match,
            // indexOfFirst returns -1, which equals no chip index, so nothing is highlighted.
            val speedIdx = SPEED_VALUES.indexOfFirst { abs(it - settings.speed) < 0.01f }
            LabeledChips(
                "速度", SPEED_LABELS, speedIdx,
                onSelect = { onSettings(settings.copy(speed = SPEED_VALUES[it])) },
            )
            val sizeIdx = SIZE_VALUES.indexOfFirst { abs(it - settings.sizeSp) < 0.5f }
            LabeledChips(
                "字号", SIZE_LABELS, sizeIdx,
                onSelect = { onSettings(settings.copy(sizeSp = SIZE_VALUES[it])) },
            )
            // Six steps across 0.3..1.0 give 8 stops, 0.1 apart, from 30% to 100%. The label
            // rounds, so a stored 0.7 reads "70%".
            SliderRow(
                label = "不透明度",
                valueText = "${(settings.opacity * 100).roundToInt()}%",
                value = settings.opacity,
                range = 0.3f..1.0f,
                steps = 6,
                onValueChange = { onSettings(settings.copy(opacity = it)) },
            )
            // 显示区域：百分比=占画面高度，从顶部向下展开，取整到 5% 并钳位 0.2~1.0
            SliderRow(
                label = "显示区域",
                valueText = "${(settings.areaPercent * 100).roundToInt()}%",
                value = settings.areaPercent,
                range = 0.2f..1.0f,
                steps = 0,
                onValueChange = {
                    val snapped = ((it * 100).roundToInt() / 5 * 5).coerceIn(20, 100)
                    onSettings(settings.copy(areaPercent = snapped / 100f))
                },
            )
            // 区域提示文案，按当前百分比动态更新
            Text(
                text = "画面顶部 → 向下 ${(settings.areaPercent * 100).roundToInt()}%",
                modifier = Modifier.padding(top = 2.dp),
                color = Xjk.textTertiary,
                fontSize = 10.sp,
            )
            // This switch toggles only unifiedWhite. The label takes the remaining width so the
            // switch sits at the end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("统一白色", modifier = Modifier.weight(1f), color = Xjk.textSecondary, fontSize = 12.sp)
                BrandSwitch(
                    checked = settings.unifiedWhite,
                    onCheckedChange = { onSettings(settings.copy(unifiedWhite = it)) },
                )
            }
        }

        SettingsCard {
            Text("时间校准", color = Xjk.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Exact match on offsetMs. Any other stored offset leaves the row unselected.
            val offsetIdx = OFFSET_VALUES.indexOfFirst { it == settings.offsetMs }
            LabeledChips(
                "本片", OFFSET_LABELS, offsetIdx,
                onSelect = { onSettings(settings.copy(offsetMs = OFFSET_VALUES[it])) },
            )
        }

        // Block words are added from the draft field and removed by tapping their chips. Both
        // paths send a new list through onSettings.
        SettingsCard {
            Text("屏蔽词", color = Xjk.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // Every edit is cut to MAX_BLOCK_WORD_LENGTH characters, so pasting longer text
                // keeps only the first 20.
                OutlinedTextField(
                    value = keyword.value,
                    // 源头限制单条长度，过长输入直接截断
                    onValueChange = { keyword.value = it.take(MAX_BLOCK_WORD_LENGTH) },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    placeholder = {
                        Text(
                            "输入屏蔽词（${MAX_BLOCK_WORD_LENGTH}字符）",
                            color = Color(0xFF4A4B56),
                            fontSize = 12.sp,
                        )
                    },
                    textStyle = TextStyle(fontSize = 12.sp),
                )
                Spacer(modifier = Modifier.width(8.dp))
                // A whitespace-only draft disables the button. The click handler still trims and
                // checks again before adding.
                val canAdd = keyword.value.isNotBlank()
                // The draft is cleared even when nothing is added. Duplicates are compared
                // ignoring case, so "Spoiler" is dropped when "spoiler" is already listed.
                PanelButton(
                    label = "添加",
                    enabled = canAdd,
                    onClick = {
                        val w = keyword.value.trim()
                        keyword.value = ""
                        if (w.isNotEmpty() && settings.blockedWords.none { it.equals(w, ignoreCase = true) }) {
                            // The new word is appended, so chips appear in the order they were
                            // added.
                            onSettings(settings.copy(blockedWords = settings.blockedWords + w))
                        }
                    },
                )
            }
            // 已添加词条 Chip：点「词条 ×」删除；流式换行
            if (settings.blockedWords.isNotEmpty()) {
                // FlowRow wraps the chips onto new lines rather than scrolling.
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // List minus removes the first equal element, with case-sensitive matching.
                    // Words added through this panel are never case-insensitive duplicates, so
                    // each one is removed cleanly.
                    settings.blockedWords.forEach { w ->
                        RemovableChip(
                            label = w,
                            onRemove = {
                                onSettings(settings.copy(blockedWords = settings.blockedWords - w))
                            },
                        )
                    }
                }
            }
        }
    }
}

/** 面板标题行：左标题「弹幕设置」、右关闭。 */
@Composable
private fun DanmakuPanelHeader(onClose: () -> Unit) {
    // The end padding is smaller than the start padding because the close box supplies its own
    // spacing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 8.dp, top = 14.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "弹幕设置",
            modifier = Modifier.weight(1f),
            color = Xjk.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        // The 36dp box gives a larger tap target than the 20dp icon inside it.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(36.dp)
                .clickable(onClick = onClose),
        ) {
            XjkIcon(
                glyph = AppIcons.close,
                contentDescription = "关闭",
                tint = Xjk.textPrimary,
                size = 20.dp,
            )
        }
    }
}

/** 设置分组卡片底。 */
@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    // The modifier order matters. The outer padding comes before clip and background, so it is a
    // margin outside the rounded surface. The last padding insets the content inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Xjk.surfaceAlt)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/**
 * 标签 + Chip 单选行（弹幕源/速度/字号/时间校准共用）。
 * 标签固定宽；`scrollable = true` 时 Chip 单行横向滚动，否则流式换行。
 */
@Composable
private fun LabeledChips(
    label: String,
    options: List<String>,
    selectedIndex: Int,
    showSelection: Boolean = true,
    scrollable: Boolean = false,
    onSelect: (Int) -> Unit,
) {
    // Top alignment plus the label's 5dp top padding keeps the label level with the first chip
    // line when chips wrap.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed label width lines up the chip columns across all LabeledChips rows.
        Text(
            label,
            modifier = Modifier
                .width(52.dp)
                .padding(top = 5.dp),
            color = Xjk.textSecondary,
            fontSize = 12.sp,
        )
        // In scrollable mode all chips stay on one line and scroll sideways, which suits a source
        // list of unknown length. Otherwise they wrap.
        if (scrollable) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A chip is selected only when selection is shown and its index matches. A -1
                // index or a hidden selection highlights nothing.
                options.forEachIndexed { i, opt ->
                    ChoiceChip(
                        label = opt,
                        selected = showSelection && i == selectedIndex,
                        enabled = showSelection,
                        onClick = { onSelect(i) },
                    )
                }
            }
        } else {
            FlowRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // This mirrors the scrollable branch so both layouts select and disable chips the
                // same way.
                options.forEachIndexed { i, opt ->
                    ChoiceChip(
                        label = opt,
                        selected = showSelection && i == selectedIndex,
                        enabled = showSelection,
                        onClick = { onSelect(i) },
                    )
                }
            }
        }
    }
}

/** 可选 Chip（选中用 chipSelectedBg，未选 chipBg；停用时文字压暗）。 */
@Composable
private fun ChoiceChip(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The disabled case is checked first, so a disabled chip never shows the selected background,
    // even when selected is true.
    val bg = when {
        !enabled -> Xjk.chipBg
        selected -> Xjk.chipSelectedBg
        else -> Xjk.chipBg
    }
    // The text colors follow the same precedence as the background: disabled, then selected, then
    // default.
    val fg = when {
        !enabled -> Xjk.textTertiary
        selected -> Xjk.chipSelectedText
        else -> Xjk.textSecondary
    }
    // Clickable comes after clip, so the ripple stays inside the rounded shape. The padding comes
    // after clickable, so the padded area also reacts to taps.
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = fg,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        maxLines = 1,
    )
}

/** 标签 + Slider 行（不透明度 / 显示区域）。 */
@Composable
private fun SliderRow(
    label: String,
    valueText: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    onValueChange: (Float) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(label, modifier = Modifier.weight(1f), color = Xjk.textSecondary, fontSize = 12.sp)
            // The fixed width stops the label from shifting as the value text changes, for example
            // from "5%" to "100%".
            Text(valueText, modifier = Modifier.width(44.dp), color = Xjk.textTertiary, fontSize = 11.sp, textAlign = TextAlign.End)
        }
        // The slider is controlled. Its value comes from settings, so the thumb moves only after
        // the caller applies the changed settings.
        Slider(
            value = value,
            onValueChange = onValueChange,
            valueRange = range,
            steps = steps,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** 品牌色 Switch（checked thumb 白 / track brand）。 */
@Composable
private fun BrandSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Only the checked colors are overridden. The unchecked colors keep the Switch defaults.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = Xjk.brand,
        ),
    )
}

/** 态势行：小菊花或图标 + 小字（加载中 / 错误 / 已加载）。 */
@Composable
private fun StatusLine(
    text: String,
    color: Color = Xjk.textTertiary,
    showLoading: Boolean = false,
    icon: IconGlyph = AppIcons.errorCircle,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While loading, a spinner replaces the icon. Otherwise the icon is drawn, which defaults
        // to errorCircle for the error row, while the loaded row passes checkCircle.
        if (showLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                color = Xjk.textSecondary,
                strokeWidth = 1.5.dp,
            )
            Spacer(modifier = Modifier.width(8.dp))
        } else {
            // The icon uses the text color, so the error icon follows Xjk.error.
            XjkIcon(
                glyph = icon,
                contentDescription = null,
                tint = color,
                size = 13.dp,
            )
            Spacer(modifier = Modifier.width(5.dp))
        }
        // Text is limited to two lines, so a long error message is cut off there.
        Text(text, color = color, fontSize = 11.sp, maxLines = 2)
    }
}

/** 可删除词条 Chip：文字 + 小「×」，点整体删除。 */
@Composable
private fun RemovableChip(label: String, onRemove: () -> Unit) {
    // The whole chip is the click target, not just the close icon, and a tap removes the word at
    // once.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Xjk.chipBg)
            .clickable(onClick = onRemove)
            .padding(start = 10.dp, end = 7.dp, top = 4.dp, bottom = 4.dp),
    ) {
        Text(label, color = Xjk.textSecondary, fontSize = 11.sp)
        Spacer(modifier = Modifier.width(3.dp))
        XjkIcon(
            glyph = AppIcons.close,
            contentDescription = "删除屏蔽词",
            tint = Xjk.textTertiary,
            size = 11.dp,
        )
    }
}

/** 品牌色操作按钮（停用态用 chipBg、文字色压暗）。 */
@Composable
private fun PanelButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    // When disabled, the button uses chipBg with dimmed text, and clickable ignores taps.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .height(36.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (enabled) Xjk.brand else Xjk.chipBg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp),
    ) {
        Text(
            label,
            color = if (enabled) Color.White else Xjk.textTertiary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
