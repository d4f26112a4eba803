/*
 * Renders the watch-together entry sheet: a dimmed full-screen scrim with a bottom panel where the
 * user picks create or join mode, enters a nickname and, when joining, a room code, then triggers
 * onCreate or onJoin. Progress and failures arrive through the WatchTogetherState parameter, which
 * the sheet only reads; the caller owns that state and moves it to Creating, Joining or Error in
 * response to the callbacks. Mode, nickname and code live in local remembered state, and ModeTabs
 * and TabPill draw the mode switch. RoomCodeCard is a separate piece that shows an existing code
 * and hands the copy action to its caller.
 */
package com.garvefen.kankan.feature.watchtogether

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvefen.kankan.core.watchtogether.RoomLink
import com.garvefen.kankan.core.watchtogether.WatchTogetherState
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk

/**
 * 一起看入口底部浮层：创建房间 / 加入房间
 * - 有预填房间码时默认加入模式，否则默认创建模式
 * - 错误以红字呈现在创建/加入按钮上方；busy 时按钮显示转圈 + 文案
 * - 加入模式输入的房间码自动转大写
 */
@Composable
fun WatchTogetherSheet(
    state: WatchTogetherState,
    onDismiss: () -> Unit,
    onCreate: (nickname: String) -> Unit,
    onJoin: (code: String, nickname: String) -> Unit,
    modifier: Modifier = Modifier,
    nickname: String = "",
    roomCode: String = ""
) {
    // Either in-flight state locks the whole form: the tabs, both text fields and the main button
    // are all disabled while busy is true.
    val busy = state is WatchTogetherState.Creating || state is WatchTogetherState.Joining
    // Only the Error state yields a message; every other state gives null, which hides the red
    // error line further down.
    val errorMsg = (state as? WatchTogetherState.Error)?.message
    // These remember calls take no keys, so nickname and roomCode seed the fields only on first
    // composition; passing new values later does not reset what the user typed, and the sheet
    // starts in join mode only when a non-blank code was prefilled.
    var isJoin by remember { mutableStateOf(roomCode.isNotBlank()) }
    var nick by remember { mutableStateOf(nickname) }
    var code by remember { mutableStateOf(roomCode) }
    // Both values are recomputed on every recomposition from the current field text, so the error
    // styling and button enablement always match the latest keystroke.
    val normalizedCode = RoomLink.normalize(code)
    val codeValid = RoomLink.isValid(normalizedCode)

    // 全屏遮罩 + 底部抽屉
    Box(
        modifier = modifier
            .fillMaxSize()
            .imePadding()
            .background(Color.Black.copy(alpha = 0.48f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss
            )
    ) {
        // The no-op clickable consumes taps on the panel so they never reach the scrim's
        // clickable; without it, tapping an empty area of the panel would call onDismiss and close
        // the sheet.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { /* 拦截内层点击冒泡 */ }
                ),
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            color = Xjk.bg,
            tonalElevation = 0.dp,
            shadowElevation = 12.dp
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 18.dp, vertical = 16.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "一起看",
                        color = Xjk.textPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // The close icon calls the same onDismiss as tapping the scrim, so both ways
                    // out behave identically.
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .clickable(onClick = onDismiss)
                            .padding(4.dp)
                    ) {
                        XjkIcon(AppIcons.close, "关闭", tint = Xjk.textTertiary, size = 18.dp)
                    }
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    "和好友同步播放、暂停和进度。不用先开播放器：先进房，房主开播后点「跟看」就能跟上",
                    color = Xjk.textTertiary,
                    fontSize = 11.sp
                )

                Spacer(Modifier.height(14.dp))

                // 模式选择（胶囊切换）
                ModeTabs(isJoin = isJoin, enabled = !busy, onModeChange = { isJoin = it })

                // The nickname field below keeps at most 16 characters of whatever is typed or
                // pasted, and a blank nickname is still passed to the callbacks unchanged.
                Spacer(Modifier.height(14.dp))

                // 昵称
                OutlinedTextField(
                    value = nick,
                    onValueChange = { nick = it.take(16) },
                    label = { Text("昵称") },
                    singleLine = true,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(Modifier.height(10.dp))

                // The code field exists only in join mode; switching to create hides it but keeps
                // code in state, so switching back restores it. Input is uppercased before being
                // cut to 32 characters, for example typing "abc-1" stores "ABC-1".
                if (isJoin) {
                    // 房间码
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.uppercase().take(32) },
                        label = { Text("房间码") },
                        placeholder = { Text("如 ABCDEF") },
                        singleLine = true,
                        enabled = !busy,
                        isError = code.isNotBlank() && !codeValid,
                        supportingText = {
                            if (code.isNotBlank() && !codeValid) {
                                // The red outline and this hint appear only for a non-blank code
                                // that isValid rejects, so an empty field is never flagged even
                                // though the button stays disabled for it.
                                Text("只能包含字母、数字和 -，长度 1–32", fontSize = 11.sp)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(4.dp))
                }

                // The error stays visible while switching tabs or editing fields, because it comes
                // from state and clears only when the caller moves state away from Error.
                if (!errorMsg.isNullOrBlank()) {
                    Text(
                        errorMsg,
                        color = Color(0xFFE53935),
                        fontSize = 12.sp,
                        modifier = Modifier.padding(vertical = 6.dp)
                    )
                }

                Spacer(Modifier.height(10.dp))

                // 主按钮
                val primaryEnabled = !busy && (!isJoin || codeValid)
                // primaryEnabled lets create proceed whenever the sheet is not busy, while join
                // additionally needs codeValid; the dimmed brand color mirrors the clickable's
                // enabled flag so the look always matches whether a tap will fire.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 46.dp)
                        .background(
                            if (primaryEnabled) Xjk.brand else Xjk.brand.copy(alpha = 0.35f),
                            RoundedCornerShape(12.dp)
                        )
                        .clickable(enabled = primaryEnabled) {
                            // Join receives the normalized code rather than the raw field text,
                            // and the mode is read at click time, so one button serves both
                            // actions.
                            if (isJoin) onJoin(normalizedCode, nick) else onCreate(nick)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // While busy, the label is picked from state rather than isJoin: Joining shows
                    // the joining text and anything else, in practice Creating, shows the creating
                    // text, whichever tab is selected.
                    if (busy) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                color = Color.White,
                                strokeWidth = 2.dp,
                                modifier = Modifier.width(16.dp).height(16.dp)
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                if (state is WatchTogetherState.Joining) "正在进房…" else "正在创建…",
                                color = Xjk.textOnBrand,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    } else {
                        Text(
                            if (isJoin) "加入房间" else "创建房间",
                            color = Xjk.textOnBrand,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // This hint only switches text with the mode and has no effect on behaviour.
                Spacer(Modifier.height(10.dp))
                // 辅助提示
                Text(
                    if (isJoin) "房间码不区分大小写，输入后自动转大写"
                    else "创建后会生成 6 位房间码，可复制分享给好友",
                    color = Xjk.textTertiary,
                    fontSize = 11.sp
                )
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}

/**
 * Draws two equal-width pills in a rounded track; each pill reports a fixed mode, so tapping the
 * already selected pill just sets the same value again.
 */
@Composable
private fun ModeTabs(
    isJoin: Boolean,
    enabled: Boolean,
    onModeChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Xjk.surfaceAlt, RoundedCornerShape(10.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        TabPill(
            text = "创建房间",
            selected = !isJoin,
            enabled = enabled,
            onClick = { onModeChange(false) },
            modifier = Modifier.weight(1f)
        )
        TabPill(
            text = "加入房间",
            selected = isJoin,
            enabled = enabled,
            onClick = { onModeChange(true) },
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * The selected pill is filled with the sheet background color so it stands out against the
 * surfaceAlt track, while unselected pills stay transparent. A disabled pill keeps its look and
 * only ignores taps.
 */
@Composable
private fun TabPill(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .heightIn(min = 34.dp)
            .background(
                if (selected) Xjk.bg else Color.Transparent,
                RoundedCornerShape(8.dp)
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = if (selected) Xjk.textPrimary else Xjk.textSecondary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.padding(vertical = 7.dp)
        )
    }
}

/** 房间卡片（展示房间码 + 复制按钮） */
@Composable
fun RoomCodeCard(code: String, onCopy: () -> Unit, modifier: Modifier = Modifier) {
    // Shows the code exactly as passed, with no normalization or validation, and leaves copying
    // entirely to onCopy.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Xjk.brandSoft, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("房间码", color = Xjk.textSecondary, fontSize = 11.sp)
            Text(
                code,
                color = Xjk.brandDark,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 3.sp
            )
        }
        // The icon, spacer and label share the TextButton's row, so the whole group is one tap
        // target.
        TextButton(onClick = onCopy) {
            XjkIcon(AppIcons.copy, null, tint = Xjk.brand, size = 16.dp)
            Spacer(Modifier.width(4.dp))
            Text("复制", color = Xjk.brand, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
        }
    }
}
