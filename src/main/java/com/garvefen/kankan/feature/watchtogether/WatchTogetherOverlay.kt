/*
 * Renders the watch-together controls for a player screen: an icon button with a member-count
 * badge, a chip that lets a guest jump to the host's video, a room details dialog, and an entry
 * composable that chooses between that dialog and the create/join sheet. WatchTogetherEntry
 * collects the controller's state flow and, only while visible, shows the members dialog for
 * InRoom or WatchTogetherSheet for any other state. It launches the create, join and leave calls
 * in a scope from rememberCoroutineScope. followState turns the same state into the
 * RoomFollowState the chip consumes. copyRoomCode backs the dialog's copy action and writes the
 * share text to the clipboard.
 */
package com.garvefen.kankan.feature.watchtogether

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.garvefen.kankan.core.watchtogether.RoomLink
import com.garvefen.kankan.core.watchtogether.WatchTogetherController
import com.garvefen.kankan.core.watchtogether.WatchTogetherState
import com.garvefen.kankan.core.watchtogether.WatchTogetherVideo
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk
import kotlinx.coroutines.launch

/** 非房主且房主正在播放的影片与 [currentVideo] 不同时，返回跟看房主所需的信息。 */
fun WatchTogetherState.followState(currentVideo: WatchTogetherVideo? = null): RoomFollowState? {
    // Each early return yields null: outside a room, as the host, or while the host's video is
    // still unknown.
    val room = this as? WatchTogetherState.InRoom ?: return null
    if (room.isHost) return null
    val hostVideo = room.hostVideo ?: return null
    // Compared through sameAs, so a caller that passes the video it is already playing gets no
    // follow state for that video.
    if (hostVideo.sameAs(currentVideo)) return null
    // The room's videoTitle travels with the host video and may be blank; the chip then shows only
    // its label.
    return RoomFollowState(hostVideo, room.code, room.videoTitle)
}

/** 用户不在该房间播放的影片时，可一键跟随房主。 */
@Composable
fun WatchTogetherFollowChip(
    state: RoomFollowState?,
    onFollow: (vodId: String, sourceKey: String, episodeIndex: Int) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "跟看",
) {
    // A null state renders nothing, so callers can pass the result of followState straight in
    // without their own null check.
    val room = state ?: return
    val video = room.video
    // The whole pill is the click target; a tap forwards the host video's vodId, sourceKey and
    // episodeIndex unchanged to onFollow.
    Row(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(50))
            .background(Xjk.brand)
            .clickable { onFollow(video.vodId, video.sourceKey, video.episodeIndex) }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        XjkIcon(AppIcons.playCircle, null, tint = Color.White, size = 14.dp)
        Spacer(Modifier.width(4.dp))
        Text(label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // The title is appended only when non-blank and is capped at 160dp with an ellipsis, so a
        // long name cannot stretch the pill; a blank title leaves just the icon and label.
        if (room.videoTitle.isNotBlank()) {
            Text(
                " · " + room.videoTitle,
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 160.dp),
            )
        }
    }
}

/** 一起看按钮，激活时显示人数角标。 */
@Composable
fun WatchTogetherButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    count: Int = 0,
) {
    // A fixed 38dp touch box with the 22dp icon centred; active switches both the icon variant and
    // its tint.
    Box(
        modifier = modifier
            .size(38.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        XjkIcon(
            if (active) AppIcons.watchTogether else AppIcons.watchTogetherOutline,
            contentDescription = "一起看",
            tint = if (active) Xjk.progressActive else Color.White,
            size = 22.dp,
        )
        // The badge needs both conditions: active with count 3 shows a small "3" circle at the
        // top-end corner, while inactive, or a count of 0 or below, shows the plain icon.
        if (active && count > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 4.dp, end = 2.dp)
                    .background(Xjk.brand, CircleShape)
                    .padding(horizontal = 4.dp, vertical = 1.dp),
            ) {
                Text(
                    text = count.toString(),
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** 房间信息面板：房间码、成员状态、延迟和退出入口。 */
@Composable
fun WatchTogetherMembersDialog(
    state: WatchTogetherState.InRoom,
    onCopyCode: () -> Unit,
    onExit: () -> Unit,
    onDismiss: () -> Unit,
    onFollow: ((vodId: String, sourceKey: String, episodeIndex: Int) -> Unit)? = null,
) {
    // takeIf makes hostVideo null when the user is the host, so the follow button below never
    // appears for the host even if the state carries a hostVideo.
    val hostVideo = state.takeIf { !it.isHost }?.hostVideo
    // A dismiss request from outside the dialog goes to the same onDismiss as the close icon.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Xjk.bg,
            shadowElevation = 16.dp,
        ) {
            Column(modifier = Modifier.padding(18.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "一起看",
                        modifier = Modifier.weight(1f),
                        color = Xjk.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Box(
                        Modifier
                            .clip(CircleShape)
                            .clickable(onClick = onDismiss)
                            .padding(4.dp),
                    ) {
                        XjkIcon(AppIcons.close, contentDescription = "关闭", tint = Xjk.textTertiary, size = 18.dp)
                    }
                }

                Spacer(Modifier.height(12.dp))
                Text("房间码", color = Xjk.textSecondary, fontSize = 11.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = state.code,
                        modifier = Modifier.weight(1f),
                        color = Xjk.brandDark,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 4.sp,
                    )
                    Text(
                        "复制",
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(onClick = onCopyCode)
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        color = Xjk.brand,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.height(10.dp))
                // Built with the same RoomLink.shareText call that copyRoomCode uses; wired
                // through WatchTogetherEntry, both get the room's code and nickname, so the
                // preview matches what is copied.
                Text(
                    RoomLink.shareText(state.code, state.nickname),
                    color = Xjk.textTertiary,
                    fontSize = 11.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )

                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    MetricChip("${state.members} 人")
                    MetricChip(if (state.isHost) "我是房主" else "跟随房主")
                    // The branches are checked in order: reconnecting wins even with latencyMs
                    // 120, giving "重连中"; not reconnecting with 120 gives "延迟 120ms"; a latency of
                    // 0 or below gives "同步中".
                    val status = when {
                        state.reconnecting -> "重连中"
                        state.latencyMs > 0 -> "延迟 ${state.latencyMs}ms"
                        else -> "同步中"
                    }
                    MetricChip(status)
                }

                if (state.videoTitle.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "正在看：${state.videoTitle}",
                        color = Xjk.textSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Only an informational line; this dialog does not pause or resume playback
                // itself.
                if (state.othersBuffering) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "有人在缓冲，播放已自动等待",
                        color = Xjk.gold,
                        fontSize = 11.sp,
                    )
                }

                // Both are required: the host never sees the button, and a caller that passes no
                // onFollow hides it for guests too.
                if (hostVideo != null && onFollow != null) {
                    Spacer(Modifier.height(14.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 42.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Xjk.brand)
                            .clickable {
                                // The dialog is dismissed before onFollow runs, so the follow
                                // action starts with the panel already closed.
                                onDismiss()
                                onFollow(hostVideo.vodId, hostVideo.sourceKey, hostVideo.episodeIndex)
                            }
                            .padding(horizontal = 14.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        XjkIcon(AppIcons.playCircle, null, tint = Color.White, size = 16.dp)
                        Spacer(Modifier.width(8.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text("跟看房主的进度", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            // When the room has no title, the episode number is shown as "第 N 集"
                            // using episodeIndex as stored, with no offset applied.
                            Text(
                                text = state.videoTitle.ifBlank { "第 ${hostVideo.episodeIndex} 集" },
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = 11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                // Only calls onExit and does not dismiss on its own; in WatchTogetherEntry, onExit
                // both dismisses and leaves the room.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 42.dp)
                        .background(Xjk.surfaceAlt, RoundedCornerShape(10.dp))
                        .clickable(onClick = onExit),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("退出房间", color = Xjk.error, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

@Composable
private fun MetricChip(text: String) {
    Box(
        modifier = Modifier
            .background(Xjk.surface, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Text(text, color = Xjk.textSecondary, fontSize = 11.sp)
    }
}

/**
 * 把 controller 状态翻译成 UI：在房间内显示成员面板，否则显示创建/加入面板；[visible] 为 false 时什么都不显示。
 * [modifier] 作用于包裹面板的 Box。
 */
@Composable
fun WatchTogetherEntry(
    controller: WatchTogetherController,
    visible: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    fallbackNickname: String = "",
    onFollow: ((vodId: String, sourceKey: String, episodeIndex: Int) -> Unit)? = null,
    /** 外部输入的昵称，非空时优先于 [fallbackNickname] 和 [controller] 的当前昵称。 */
    nickname: String = "",
) {
    // Recomposes on every controller state change, so the panel switches from the sheet to the
    // members dialog by itself once the controller reports InRoom.
    val state by controller.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 优先用 nickname，其次 fallbackNickname，最后回退到 controller 的当前昵称。
    val effectiveNickname = nickname.ifBlank { fallbackNickname.ifBlank { controller.currentNickname } }
    // ifBlank treats whitespace-only input as missing, so a nickname of "  " falls through to
    // fallbackNickname. The effective nickname feeds only the sheet; the in-room dialog uses the
    // room state's own nickname.
    when (val current = state) {
        is WatchTogetherState.InRoom -> {
            // When not visible nothing is drawn, but state collection above keeps running.
            if (visible) {
                Box(modifier = modifier) {
                    // Exit closes the panel at once and then leaves the room asynchronously in the
                    // composition's scope; copy passes the room state's code and nickname.
                    WatchTogetherMembersDialog(
                        state = current,
                        onCopyCode = { copyRoomCode(context, current.code, current.nickname) },
                        onExit = {
                            onDismiss()
                            scope.launch { leaveRoom(controller) }
                        },
                        onDismiss = onDismiss,
                        onFollow = onFollow,
                    )
                }
            }
        }
        else -> {
            if (visible) {
                Box(modifier = modifier) {
                    // The sheet receives the current non-room state. Create and join run as
                    // coroutines. Join is handed onDismiss, so whether the panel closes after
                    // joining rests on that helper, while create receives the context, not
                    // onDismiss.
                    WatchTogetherSheet(
                        state = current,
                        onDismiss = onDismiss,
                        onCreate = { nick -> scope.launch { createRoomAndCopy(controller, nick, context) } },
                        onJoin = { code, nick ->
                            scope.launch { joinRoomAndDismiss(controller, code, nick, onDismiss) }
                        },
                        nickname = effectiveNickname,
                    )
                }
            }
        }
    }
}

/** 复制房间码（带出分享文案）到剪贴板并提示。 */
internal fun copyRoomCode(context: android.content.Context, code: String, nickname: String = "") {
    // A blank code returns before both the clipboard write and the toast.
    if (code.isBlank()) return
    // runCatching absorbs a failure from the service cast or setPrimaryClip, and the toast below
    // is still shown in that case.
    runCatching {
        val cm = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip gets the label "一起看房间码" and holds the full share text, not the bare code.
        cm.setPrimaryClip(ClipData.newPlainText("一起看房间码", RoomLink.shareText(code, nickname)))
    }
    // The toast names only the bare code, even though the clipboard holds the longer share text.
    Toast.makeText(context, "房间码已复制：$code", Toast.LENGTH_SHORT).show()
}
