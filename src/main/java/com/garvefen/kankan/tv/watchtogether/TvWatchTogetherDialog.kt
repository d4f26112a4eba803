/*
 * Renders the TV watch-together panel and turns remote-control input into room intents for the
 * caller. The top-level composable reads one WatchTogetherState and picks a body. It shows
 * BusyBody while creating or joining, RoomBody once in a room, and FormBody otherwise, including
 * after an error. It owns the panel-local state, which is the create/join mode, the typed room
 * code and a submit latch, plus four FocusRequesters that it hands to the bodies. A focus key
 * derived from the state decides which requester is asked for focus, so that key and the body
 * actually composed must agree. Every action leaves through the callbacks.
 */
package com.garvefen.kankan.tv.watchtogether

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvefen.kankan.core.watchtogether.WatchTogetherState
import com.garvefen.kankan.core.watchtogether.WatchTogetherVideo
import com.garvefen.kankan.tv.ui.TvButton
import com.garvefen.kankan.tv.ui.TvChip
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.TvDialogPanel
import com.garvefen.kankan.tv.ui.TvKeyHint
import com.garvefen.kankan.tv.ui.TvLoading
import com.garvefen.kankan.tv.ui.tvFocusable
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import kotlinx.coroutines.delay

/**
 * 一起看面板。两种形态：
 *  - **未在房间**：「创建房间」/「加入房间」两段式。加入时用方向键在屏上键盘拼房间码（无 IME）。
 *  - **已在房间**：房间码 + 在线人数 + 同步/缓冲状态 + 「跟看房主的进度」入口，及「退出房间」。
 *
 * 只负责展示与回调：创建/加入/退出/跟看等意图交给调用方处理。[visible] 为 false 时不显示。
 */
@Composable
fun TvWatchTogetherDialog(
    state: WatchTogetherState,
    visible: Boolean,
    nickname: String,
    onDismiss: () -> Unit,
    onCreate: (nickname: String) -> Unit,
    onJoin: (code: String, nickname: String) -> Unit,
    onLeave: () -> Unit,
    /**
     * 跟看房主进度：点后先关闭面板，再用房主视频的参数回调。
     */
    onFollowVideo: (vodId: String, sourceKey: String, episode: Int) -> Unit,
) {
    // Because this return comes before any remember call, the mode, the typed code and the latch
    // are dropped while the panel is hidden. They are rebuilt from the current state when it is
    // shown again.
    if (!visible) return

    val error = state as? WatchTogetherState.Error
    val inRoom = state as? WatchTogetherState.InRoom
    // Creating and Joining both count as busy. While busy, submit ignores presses, the latch is
    // cleared once busy ends, and no focus is requested.
    val busy = state is WatchTogetherState.Creating || state is WatchTogetherState.Joining
    // 非房主且房主已选片时才有可跟看的视频。
    val followable = inRoom != null && !inRoom.isHost && inRoom.hostVideo != null
    // 加入出错时默认留在加入模式，并带回上次的房间码。
    val joinMode = remember { mutableStateOf(error != null && !error.wasCreating) }
    // These initial values are read only on first composition, so later state changes do not reset
    // the mode or the code. After a failed join, the field comes back prefilled with the code
    // carried by the error, so the user can retry without retyping.
    val roomCode = remember { mutableStateOf(error?.code ?: "") }
    // 提交闩：提交后锁住，直到 busy 结束或超时，防止连点重复创建/加入。
    val submitLocked = remember { mutableStateOf(false) }
    // Keyed on busy, so it reruns each time busy flips. When the state stops being busy the latch
    // opens again. On first composition with a non-busy state it just confirms the latch is off.
    LaunchedEffect(busy) { if (!busy) submitLocked.value = false }
    // Keyed on the latch value. When the latch turns true a 15-second timer starts. If busy ends
    // first, the latch flips to false, the key changes and the pending timer is cancelled. The
    // timeout therefore fires only when the latch is still on after 15 s, for example for a
    // request that stays busy or never changes state.
    LaunchedEffect(submitLocked.value) {
        if (submitLocked.value) {
            delay(SUBMIT_LOCK_TIMEOUT_MS)
            submitLocked.value = false
        }
    }
    // 四个聚焦目标：键盘首键 / 表单主按钮 / 跟看房主 / 关闭。
    val keyboardFocus = remember { FocusRequester() }
    val primaryFocus = remember { FocusRequester() }
    val followFocus = remember { FocusRequester() }
    val closeFocus = remember { FocusRequester() }
    /**
     * 焦点目标随阶段变化：busy 时不抢焦点；可跟看时落「跟看」，其余房内状态落「关闭」；
     * 表单态落主按钮，加入模式且无错误时落键盘首键。
     */
    val focusKey: String? = when {
        busy -> null
        followable -> "focus-follow"
        inRoom != null -> "focus-close"
        error != null || !joinMode.value -> "focus-primary"
        else -> "focus-keyboard"
    }
    // Maps the key back to its requester. The string literals here must match the branches above,
    // because an unmatched key, like the null used while busy, silently yields no target.
    val focusTarget: FocusRequester? = when (focusKey) {
        "focus-primary" -> primaryFocus
        "focus-keyboard" -> keyboardFocus
        "focus-follow" -> followFocus
        "focus-close" -> closeFocus
        else -> null
    }
    // Restarts only when the phase changes, not on every recomposition. The initial delay and the
    // retries give the newly composed body time to attach its requester. With the defaults, focus
    // is tried for roughly 80 + 6×80 = 560 ms before it is given up without an error.
    LaunchedEffect(focusKey) {
        focusTarget?.let { target ->
            delay(FOCUS_DELAY_MS)
            target.requestFocusWithRetry()
        }
    }

    // Shared by the primary button and the keyboard's Join key. In join mode nothing happens
    // unless normalizeRoomCode accepts the typed code, and it is the normalized value that is
    // sent. The latch is set only when a request actually goes out, and before the callback runs,
    // so an invalid code leaves the user free to keep editing.
    fun submit() {
        // busy 或已提交时忽略，防止重复提交
        if (busy || submitLocked.value) return
        if (joinMode.value) {
            normalizeRoomCode(roomCode.value)?.let {
                submitLocked.value = true
                onJoin(it, nickname)
            }
        } else {
            submitLocked.value = true
            onCreate(nickname)
        }
    }
    // Edits only the local code; Join is the only key that sends anything. Delete on an empty code
    // leaves it empty, because dropLast on an empty string returns an empty string.
    fun pressKey(key: RoomKey) {
        when (key) {
            is RoomKey.CharKey -> roomCode.value = appendRoomKey(roomCode.value, key.char)
            RoomKey.Delete -> roomCode.value = roomCode.value.dropLast(1)
            RoomKey.Clear -> roomCode.value = ""
            RoomKey.Join -> submit()
        }
    }

    TvDialogPanel(title = "一起看", width = 880.dp, onDismiss = onDismiss) {
        // Error and any state other than Creating, Joining and InRoom fall through to the form.
        // Follow closes the panel before reporting the host video's id, source key and episode
        // index. Leave does the reverse: it calls onLeave first and then closes.
        when (state) {
            is WatchTogetherState.Creating -> BusyBody(
                title = "正在创建房间…",
                detail = state.code.takeIf { it.isNotBlank() }
                    ?.let { "房间码 $it，正在等一起看服务确认" }
                    ?: "正在分配房间码，稍等几秒",
            )
            is WatchTogetherState.Joining -> BusyBody(
                title = "正在进入房间…",
                detail = "房间 ${state.code}，正在连接一起看服务",
            )
            is WatchTogetherState.InRoom -> RoomBody(
                room = state,
                onFollowVideo = { video ->
                    onDismiss()
                    onFollowVideo(video.vodId, video.sourceKey, video.episodeIndex)
                },
                onLeave = { onLeave(); onDismiss() },
                onDismiss = onDismiss,
                followFocus = followFocus,
                closeFocus = closeFocus,
            )
            else -> FormBody(
                joinMode = joinMode.value,
                nickname = nickname,
                roomCode = roomCode.value,
                errorMessage = error?.message,
                submitting = submitLocked.value,
                onJoinModeChange = { joinMode.value = it },
                onKey = { pressKey(it) },
                onSubmit = ::submit,
                onDismiss = onDismiss,
                keyboardFocus = keyboardFocus,
                primaryFocus = primaryFocus,
            )
        }
    }
}

// 房间码键盘：三行字母数字，末行为 456789- 加删除/清空/加入。
private val RoomKeyRows = listOf("ABCDEFGHIJ", "KLMNOPQRST", "UVWXYZ0123")
    .map { row -> row.map { c -> RoomKey.CharKey(c) } } +
    listOf(
        "456789-".map { c -> RoomKey.CharKey(c) } + listOf(RoomKey.Delete, RoomKey.Clear, RoomKey.Join),
    )

// 键盘共 4 行；创建态的说明区与键盘区同高，切换模式时布局不跳动。
private val KeyHeight = 40.dp
private val KeyGap = 6.dp
/**
 * Four 40 dp rows with three 6 dp gaps give 4×40 + 3×6 = 178 dp, which is the height the
 * create-mode placeholder uses.
 */
private val KeyboardHeight = KeyHeight * 4 + KeyGap * 3

private const val FOCUS_DELAY_MS = 80L
private const val FOCUS_PRIMARY = "focus-primary"
private const val FOCUS_KEYBOARD = "focus-keyboard"
private const val FOCUS_FOLLOW = "focus-follow"
private const val FOCUS_CLOSE = "focus-close"

// 同步徽章高亮的延迟上限。
private const val SYNC_GOOD_LATENCY_MS = 300

// 提交闩的超时兜底：请求一直没有回应时自动解锁。
private const val SUBMIT_LOCK_TIMEOUT_MS = 15_000L

/**
 * Stateless form for both modes. It receives the mode, code, latch and error from the dialog and
 * reports every change through callbacks, so switching chips or typing never holds state here.
 */
@Composable
private fun FormBody(
    joinMode: Boolean,
    nickname: String,
    roomCode: String,
    errorMessage: String?,
    submitting: Boolean,
    onJoinModeChange: (Boolean) -> Unit,
    onKey: (RoomKey) -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
    keyboardFocus: FocusRequester,
    primaryFocus: FocusRequester,
) {
    // The primary button is enabled only while the latch is off. In join mode it also needs a code
    // that normalizeRoomCode accepts, so an empty code gives canSubmit false; create mode needs no
    // input.
    val canSubmit = !submitting && (!joinMode || normalizeRoomCode(roomCode) != null)
    val shownError = errorMessage?.takeIf { it.isNotBlank() }
    // Any non-blank error turns the button into a retry button in either mode. A blank message
    // counts as no error, so both the label and the bottom line fall back to their normal text.
    val primaryLabel = when {
        shownError != null -> "重试"
        joinMode -> "加入房间"
        else -> "创建房间"
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        TvChip(label = "创建房间", selected = !joinMode, onClick = { onJoinModeChange(false) })
        Spacer(Modifier.width(12.dp))
        TvChip(label = "加入房间", selected = joinMode, onClick = { onJoinModeChange(true) })
        Spacer(Modifier.weight(1f))
        Text(
            text = "昵称：${nickname.ifBlank { "我" }}",
            color = TvColors.textPrimary,
            fontSize = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = "仅本机显示",
            color = TvColors.textTertiary,
            fontSize = 13.sp,
        )
    }
    Spacer(Modifier.height(10.dp))

    // 输入槽：加入=房间码显示；创建=说明文字。
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(TvColors.bgSoft)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (joinMode) {
            Text(text = "房间码", color = TvColors.textSecondary, fontSize = 15.sp)
            Spacer(Modifier.width(16.dp))
            val display = roomCode.ifBlank { "用下面的键盘输入" }
            Text(
                text = display,
                color = if (roomCode.isBlank()) TvColors.textTertiary else TvColors.focus,
                fontSize = if (roomCode.isBlank()) 17.sp else 30.sp,
                fontWeight = if (roomCode.isBlank()) FontWeight.Normal else FontWeight.Bold,
                letterSpacing = if (roomCode.isBlank()) 0.sp else 3.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Warns about a typed code that normalizeRoomCode rejects. An empty code shows the
            // placeholder instead of a warning.
            if (roomCode.isNotBlank() && normalizeRoomCode(roomCode) == null) {
                Text(text = "格式不对", color = TvColors.error, fontSize = 14.sp)
            }
        } else {
            Text(
                text = "创建后自动生成 6 位房间码，好友在「加入房间」里输入即可",
                color = TvColors.textSecondary,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    Spacer(Modifier.height(8.dp))

    // 中段：加入=房间码键盘；创建=与键盘同高的说明区。
    if (joinMode) {
        // Every row has ten keys with weight 1, so all keys share one width. The last row has
        // seven characters plus Delete, Clear and Join, which also makes ten.
        Column(verticalArrangement = Arrangement.spacedBy(KeyGap), horizontalAlignment = Alignment.Start) {
            RoomKeyRows.forEachIndexed { rowIndex, row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(KeyGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only the key in row 0, column 0 gets keyboardFocus, so a focus request in
                    // join mode lands on that one key.
                    row.forEachIndexed { keyIndex, key ->
                        RoomKeyCell(
                            key = key,
                            focused = rowIndex == 0 && keyIndex == 0,
                            requester = keyboardFocus,
                            onKey = onKey,
                        )
                    }
                }
            }
        }
    } else {
        Box(
            modifier = Modifier.fillMaxWidth().height(KeyboardHeight),
            contentAlignment = Alignment.Center,
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                XjkIcon(AppIcons.watchTogetherOutline, contentDescription = null, tint = TvColors.textTertiary, size = 34.dp)
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "建房后房间码会显示在这里，好友输入就能加入",
                    color = TvColors.textTertiary,
                    fontSize = 16.sp,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "不用先打开播放器；房主选片后，成员点「跟看」即可跟上进度",
                    color = TvColors.textTertiary,
                    fontSize = 14.sp,
                )
            }
        }
    }
    Spacer(Modifier.height(10.dp))

    // primaryFocus is attached to this button. focusKey sends focus here after an error or in
    // create mode. The close button beside it carries no requester.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        TvButton(
            text = primaryLabel,
            icon = if (joinMode) AppIcons.login else AppIcons.add,
            primary = true,
            enabled = canSubmit,
            onClick = onSubmit,
            focusRequester = primaryFocus,
        )
        Spacer(Modifier.width(14.dp))
        TvButton(text = "关闭", icon = AppIcons.close, onClick = onDismiss)
    }
    Spacer(Modifier.height(8.dp))
    // The error line and the key hint share this slot, so only one of them shows at a time.
    if (shownError != null) {
        Text(
            text = "错误：$shownError",
            color = TvColors.error,
            fontSize = 15.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    } else {
        TvKeyHint(
            text = if (joinMode) {
                "方向键选键位 · OK 输入 · 只能含字母 / 数字 / - · BACK 关闭面板"
            } else {
                "方向键选择 · OK 确认 · BACK 关闭面板"
            },
        )
    }
}

/**
 * Fixed 240 dp body shown while a create or join request is pending. It has no focusable control,
 * which fits the dialog requesting no focus while busy.
 */
@Composable
private fun BusyBody(
    title: String,
    detail: String,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(240.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TvLoading(text = title)
        Spacer(Modifier.height(16.dp))
        Text(
            text = detail,
            color = TvColors.textTertiary,
            fontSize = 16.sp,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = "按 BACK 关闭面板不会打断这次操作，完成后会自动进房",
            color = TvColors.textTertiary,
            fontSize = 14.sp,
        )
    }
}

/**
 * In-room view built entirely from the InRoom state. followTarget uses the same test as the
 * dialog's followable flag, so the follow card, and followFocus with it, exist exactly when
 * focusKey points at them. Otherwise focus goes to the close button, which carries closeFocus.
 */
@Composable
private fun RoomBody(
    room: WatchTogetherState.InRoom,
    onFollowVideo: (WatchTogetherVideo) -> Unit,
    onLeave: () -> Unit,
    onDismiss: () -> Unit,
    followFocus: FocusRequester,
    closeFocus: FocusRequester,
) {
    // 非房主且房主已选片时显示「跟看房主的进度」入口。
    val followTarget = if (!room.isHost) room.hostVideo else null
    Text(text = "房间码", color = TvColors.textSecondary, fontSize = 15.sp)
    Text(
        text = room.code,
        color = TvColors.focus,
        fontSize = 42.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 6.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        RoomMetric("${room.members} 人")
        RoomMetric(if (room.isHost) "我是房主" else "跟随房主")
        // 同步状态：重连优先，其次显示延迟；延迟在 1..SYNC_GOOD_LATENCY_MS 内用高亮色。
        val latency = room.latencyMs
        // Label and color are chosen separately. Reconnecting wins for both. Any positive latency
        // is printed, but only 1..300 ms is highlighted. For example, 120 ms shows in the focus
        // color, 450 ms in the secondary color, and 0 or a negative value reads as syncing.
        val syncLabel = when {
            room.reconnecting -> "重连中…"
            latency > 0 -> "延迟 ${latency}ms"
            else -> "同步中"
        }
        val syncColor = when {
            room.reconnecting -> TvColors.gold
            latency in 1..SYNC_GOOD_LATENCY_MS -> TvColors.focus
            else -> TvColors.textSecondary
        }
        RoomMetric(text = syncLabel, color = syncColor)
    }
    Spacer(Modifier.height(12.dp))
    // 当前视频 + 缓冲提示
    Text(
        text = when {
            // A non-blank title always wins. Without one, the text depends on whether this device
            // is the host.
            room.videoTitle.isNotBlank() -> "正在看：${room.videoTitle}"
            room.isHost -> "还没选片，回播放页点一部就能同步给好友"
            else -> "等待房主选片"
        },
        color = TvColors.textSecondary,
        fontSize = 17.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    if (room.othersBuffering) {
        Spacer(Modifier.height(6.dp))
        Text(text = "有人在缓冲，播放已自动等一下", color = TvColors.gold, fontSize = 15.sp)
    }
    Spacer(Modifier.height(14.dp))
    // 可跟看时显示跟看大卡，否则显示同高的说明卡。
    if (followTarget != null) {
        // The card hands back followTarget, and the dialog then unpacks it into id, source key and
        // episode.
        FollowRow(room, followTarget, onFollow = { onFollowVideo(followTarget) }, requester = followFocus)
    } else {
        // This placeholder has the same 64 dp height and corner radius as the follow card, so the
        // buttons below stay in place when the host picks a video.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(TvColors.panelHigh)
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                text = if (room.isHost)
                    "你的播放 / 暂停 / 进度会自动同步给房间里的好友"
                else
                    "房主选片后，这里会出现「跟看房主的进度」",
                color = TvColors.textTertiary,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    Spacer(Modifier.height(16.dp))
    // The dialog wires Leave to call onLeave and then close. Close only dismisses, and only Close
    // carries a requester.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        TvButton(text = "退出房间", icon = AppIcons.exit, onClick = onLeave)
        Spacer(Modifier.width(14.dp))
        TvButton(text = "关闭", icon = AppIcons.close, onClick = onDismiss, focusRequester = closeFocus)
    }
    Spacer(Modifier.height(10.dp))
    TvKeyHint(text = "关闭面板不会退出房间，BACK 也只是关闭；要退房请点「退出房间」")
}

// 跟看房主进度的大卡，整行可聚焦，OK 触发跟看。
@Composable
private fun FollowRow(
    room: WatchTogetherState.InRoom,
    video: WatchTogetherVideo,
    onFollow: () -> Unit,
    requester: FocusRequester,
) {
    val shape = RoundedCornerShape(14.dp)
    // The requester is placed before tvFocusable in the modifier chain, the order Compose needs
    // for a requester to reach a focusable that follows it. The whole row is one focus target, and
    // OK on it triggers onFollow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .focusRequester(requester)
            .tvFocusable(shape, 1.02f, Color.White, onFollow)
            .background(TvColors.focus)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        XjkIcon(AppIcons.playCircle, contentDescription = null, tint = TvColors.focusDark, size = 26.dp)
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "跟看房主的进度",
                color = TvColors.focusDark,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            )
            // Falls back to the episode number when the room has no title. For an episodeIndex of
            // 3 this reads 第 3 集, using the index as given.
            Text(
                text = room.videoTitle.ifBlank { "第 ${video.episodeIndex} 集" },
                color = TvColors.focusDark.copy(alpha = 0.75f),
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            text = "OK 进入播放页",
            color = TvColors.focusDark.copy(alpha = 0.7f),
            fontSize = 13.sp,
        )
    }
}

// 房间状态小徽章：panelHigh 底 + 圆角；color 可覆盖。
@Composable
private fun RoomMetric(text: String, color: Color = TvColors.textSecondary) {
    Box(
        modifier = Modifier
            .height(34.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(TvColors.panelHigh)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = color,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * One key of the on-screen keyboard, sized by weight so the cells split their row's width evenly.
 * Pressing OK on a cell hands its key to onKey. The requester is attached only when focused is
 * true, which the caller sets for the first key alone.
 */
@Composable
private fun RowScope.RoomKeyCell(
    key: RoomKey,
    focused: Boolean,
    requester: FocusRequester,
    onKey: (RoomKey) -> Unit,
) {
    val isJoin = key is RoomKey.Join
    val shape = RoundedCornerShape(10.dp)
    // 「加入」键用强调色底，其余键用 panelHigh 底。
    val cellModifier = Modifier
        .weight(1f)
        .height(KeyHeight)
        .then(if (focused) Modifier.focusRequester(requester) else Modifier)
        .tvFocusable(shape, 1.05f, if (isJoin) Color.White else TvColors.focus) { onKey(key) }
        .background(if (isJoin) TvColors.focus else TvColors.panelHigh)
    Box(modifier = cellModifier, contentAlignment = Alignment.Center) {
        // key.label supplies the text for every key type. Character keys get a larger font than
        // Delete, Clear and Join.
        Text(
            text = key.label,
            color = if (isJoin) TvColors.focusDark else TvColors.textPrimary,
            fontSize = if (key is RoomKey.CharKey) 19.sp else 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

// 请求焦点，失败时按间隔重试，最多 attempts 次。
private suspend fun FocusRequester.requestFocusWithRetry(
    attempts: Int = 6,
    intervalMs: Long = 80L,
) {
    // Each attempt catches whatever requestFocus throws, for example when the requester is not
    // attached to a node yet, and returns at the first success. With the defaults that is six
    // tries 80 ms apart. After the last failure it still waits once more and then gives up without
    // signalling.
    repeat(attempts) {
        if (runCatching { requestFocus() }.isSuccess) return
        delay(intervalMs)
    }
}
