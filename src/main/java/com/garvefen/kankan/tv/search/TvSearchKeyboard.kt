/*
 * Shows a TV search dialog that edits one query string in either an on-screen letter keyboard or
 * the platform's own input method. The query lives in local Compose state, and every edit passes
 * through applyDraft, which caps its length and reports each new draft to the caller. submit trims
 * the query and forwards it only when it is not blank. Switching modes flips useSystemIme, which
 * restarts an effect that moves focus into the newly shown controls and shows or hides the
 * software keyboard. Suggestions are only displayed as one line of text and cannot be picked from
 * here.
 */
package com.garvefen.kankan.tv.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvefen.kankan.tv.ui.TvButton
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.TvDialogPanel
import com.garvefen.kankan.tv.ui.TvKeyHint
import com.garvefen.kankan.tv.ui.tvFocusable
import com.garvefen.kankan.ui.icons.AppIcons
import kotlinx.coroutines.delay

/** 软键盘按行排列：A-J、K-T、U-Z + (Space/Delete/Clear/Search)、0-9。 */
private val SoftKeyRows: List<List<SoftKey>> =
    listOf(
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ".take(10).map { SoftKey.Letter(it.toString()) },
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ".drop(10).take(10).map { SoftKey.Letter(it.toString()) },
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ".drop(20).map { SoftKey.Letter(it.toString()) } +
            listOf(SoftKey.Space, SoftKey.Delete, SoftKey.Clear, SoftKey.Search),
        "0123456789"
            .map { SoftKey.Letter(it.toString()) },
    )

/**
 * Both modes enforce this cap through applyDraft; with 40 characters already typed, pressing a
 * letter gives 41 characters, take(40) drops the new one, and the query stays unchanged.
 */
private const val MAX_QUERY_LENGTH = 40

/** TV 上搜索输入对话框。提供 A-Z 软键盘 + 联想，也可切换到系统输入法。 */
@Composable
fun TvSearchInputLayer(
    initialQuery: String,
    suggestions: List<String>,
    onDraftChange: (String) -> Unit,
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, so initialQuery is read only on first composition, and later changes to
    // that argument are not picked up.
    var query by remember { mutableStateOf(initialQuery) }
    // The dialog always opens in soft keyboard mode, which is why the initial effect only tries to
    // focus the first key.
    var useSystemIme by remember { mutableStateOf(false) }
    val firstKeyFocus = remember { FocusRequester() }
    val imeButtonFocus = remember { FocusRequester() }
    val imeFieldFocus = remember { FocusRequester() }
    // This may be null, so every show and hide call below uses a safe call and silently does
    // nothing without a controller.
    val keyboard = LocalSoftwareKeyboardController.current
    // 首个按键可能尚未挂载，最多重试 4 次请求焦点。
    LaunchedEffect(Unit) {
        repeat(4) {
            // requestFocus fails while the first key is not yet attached; runCatching swallows the
            // failure so the loop can wait and try again, for up to four tries and 4 × 60 = 240 ms
            // of delay.
            runCatching { firstKeyFocus.requestFocus() }
                .onSuccess { return@LaunchedEffect }
            delay(60)
        }
    }
    // 首次组合时跳过；切换输入模式后稍等再移动焦点并显示/隐藏系统键盘，
    // 回到软键盘时若输入法按钮无法获得焦点则回退到第一个按键。
    var imeEffectStarted by remember { mutableStateOf(false) }
    // The key is the mode flag, so each toggle cancels any pending run, including one still in its
    // delay, and starts a new one.
    LaunchedEffect(useSystemIme) {
        if (!imeEffectStarted) {
            imeEffectStarted = true
            return@LaunchedEffect
        }
        // Only the branch for the current mode is composed, so the requester for the new mode's
        // controls is attached only after that branch appears; the pause gives it time.
        delay(80)
        if (useSystemIme) {
            runCatching { imeFieldFocus.requestFocus() }
            keyboard?.show()
        } else {
            keyboard?.hide()
            runCatching { imeButtonFocus.requestFocus() }
                .onFailure { runCatching { firstKeyFocus.requestFocus() } }
        }
    }
    // Soft keys and the text field both edit through here, so the length cap and the onDraftChange
    // callback apply in both modes.
    fun applyDraft(value: String) {
        val limited = value.take(MAX_QUERY_LENGTH)
        query = limited
        onDraftChange(limited)
    }
    // Surrounding spaces are removed before submitting, so "  ABC " is sent as "ABC" and "   "
    // sends nothing; the dialog does not close itself after submitting.
    fun submit() {
        val q = query.trim()
        if (q.isNotEmpty()) onSubmit(q)
    }

    TvDialogPanel("搜索", onDismiss, width = 860.dp) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(TvColors.bgSoft)
                    .padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // ifBlank also treats an all-space query as empty, so after pressing Space on an empty
            // query the placeholder is still shown in the tertiary colour.
            Text(
                text = query.ifBlank { "输入片名 / 演员" },
                modifier = Modifier.weight(1f),
                color = if (query.isBlank()) TvColors.textTertiary else TvColors.textPrimary,
                fontSize = 21.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = if (useSystemIme) "系统输入法" else "软键盘",
                color = TvColors.focus,
                fontSize = 14.sp,
                maxLines = 1,
            )
        }
        if (suggestions.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            // At most three suggestions are shown; with five suggestions the line reads the first
            // three joined by " · ".
            Text(
                text =
                    "联想：" +
                        suggestions.take(3).joinToString(" · "),
                color = TvColors.textTertiary,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(14.dp))
        if (!useSystemIme) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SoftKeyRows.forEachIndexed { rowIndex, row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                            // Every cell receives firstKeyFocus, but only the cell at row 0,
                            // column 0 attaches it, so only one node ever owns the requester.
                            row.forEachIndexed { keyIndex, key ->
                            SoftKeyCell(
                                key = key,
                                focused = rowIndex == 0 && keyIndex == 0,
                                focusRequester = firstKeyFocus,
                            ) { pressed ->
                                when (pressed) {
                                    is SoftKey.Letter -> applyDraft(query + pressed.label)
                                    // Space is appended even to an empty query, but such a query
                                    // still shows the placeholder and submit ignores it.
                                    SoftKey.Space -> applyDraft("$query ")
                                    // dropLast on an empty query returns an empty string, so
                                    // Delete on an empty query still reports an empty draft.
                                    SoftKey.Delete -> applyDraft(query.dropLast(1))
                                    SoftKey.Clear -> applyDraft("")
                                    SoftKey.Search -> submit()
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Pressing this switches modes through the effect above, and when the user
                // returns, the effect tries to refocus this button first.
                TvButton(
                    "系统输入法（中文）",
                    { useSystemIme = true },
                    focusRequester = imeButtonFocus,
                    icon = AppIcons.language,
                )
                TvButton("取消", onDismiss)
            }
            Spacer(Modifier.height(12.dp))
            TvKeyHint("方向键选择 · OK 输入 · BACK 关闭")
        } else {
            // Preview handlers see key events before the text field does, so a released OK or
            // Enter key reopens the software keyboard and is consumed here; key-down events and
            // all other keys return false and reach the field.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(62.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(TvColors.bgSoft)
                        .onPreviewKeyEvent { event ->
                            if (event.type == KeyEventType.KeyUp &&
                                (event.key == Key.DirectionCenter || event.key == Key.Enter)
                            ) {
                                keyboard?.show()
                                true
                            } else {
                                false
                            }
                        }
                        .padding(horizontal = 18.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The field shows query, so text cut off by the length cap in applyDraft does not
                // appear even if the input method sent it.
                BasicTextField(
                    value = query,
                    onValueChange = { applyDraft(it) },
                    modifier = Modifier.fillMaxWidth().focusRequester(imeFieldFocus),
                    textStyle =
                        androidx.compose.ui.text.TextStyle(
                            color = TvColors.textPrimary,
                            fontSize = 22.sp,
                        ),
                    keyboardOptions =
                        KeyboardOptions(
                            imeAction = ImeAction.Search,
                        ),
                    keyboardActions =
                        KeyboardActions(
                            onSearch = { submit() },
                        ),
                    singleLine = true,
                    cursorBrush = SolidColor(TvColors.focus),
                )
            }
            Spacer(Modifier.height(14.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Returning makes the effect hide the software keyboard and move focus to the
                // input-method button, or to the first key if that fails.
                TvButton("返回软键盘", { useSystemIme = false })
                TvButton("搜索", { submit() }, primary = true)
                TvButton("取消", onDismiss)
            }
            Spacer(Modifier.height(12.dp))
            TvKeyHint("OK 呼出输入法 · 中文需盒子自带拼音输入法 · BACK 关闭")
        }
    }
}

/**
 * Each cell takes weight 1f, so cells in a row share its width equally; the third row has 6
 * letters plus 4 action keys, which makes 10 cells like the other rows, so the columns line up.
 * Digits are built as SoftKey.Letter, so they get the larger font, and only the Search key uses
 * the focus colour as its fill.
 */
@Composable
private fun RowScope.SoftKeyCell(
    key: SoftKey,
    focused: Boolean,
    focusRequester: FocusRequester,
    onPress: (SoftKey) -> Unit,
) {
    val isSearch = key is SoftKey.Search
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier =
            Modifier
                .weight(1f)
                .height(42.dp)
                .then(if (focused) Modifier.focusRequester(focusRequester) else Modifier)
                .tvFocusable(
                    shape = shape,
                    focusScale = 1.06f,
                    onClick = { onPress(key) },
                )
                .background(if (isSearch) TvColors.focus else TvColors.panelHigh),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = key.label,
            color = if (isSearch) TvColors.focusDark else TvColors.textPrimary,
            fontSize = if (key is SoftKey.Letter) 19.sp else 16.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
