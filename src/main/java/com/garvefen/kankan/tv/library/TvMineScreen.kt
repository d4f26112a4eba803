/*
 * Builds the TV "mine" page from an account card and a grid of entry rows for history, favorites,
 * settings, watch-together, update check and about. Account and watch-together state and the
 * history and favorites lists are collected as lifecycle-aware flows from the AppContainer, and
 * their values feed the card and the row labels. Navigation goes out through the callback
 * parameters, while logout confirmation and the about box are dialogs toggled by local boolean
 * flags. The screen owns a FocusRequester and passes it into AccountCard so that initial focus
 * lands on the card's button.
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garvefen.kankan.core.watchtogether.WatchTogetherState
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.tv.ui.TvButton
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.TvConfirmDialog
import com.garvefen.kankan.tv.ui.TvDimens
import com.garvefen.kankan.tv.ui.TvListRow
import com.garvefen.kankan.tv.ui.TvPageHeader
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 「我的」页：账号、历史/收藏入口、设置/关于、一起看入口。
 */
@Composable
fun TvMineScreen(
    container: AppContainer,
    onOpenSettings: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenFavorites: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenWatchTogether: () -> Unit,
) {
    val account by container.account.state.collectAsStateWithLifecycle()
    val wt by container.watchTogether.state.collectAsStateWithLifecycle()
    // Non-null only in the InRoom state; any other state gives null, so the watch-together row
    // shows its create/join text and no room code.
    val room = wt as? WatchTogetherState.InRoom
    // Keyed on container so observeAll runs once per container; calling it in every recomposition
    // would build a new flow and restart collection. The emptyList initial value makes the counts
    // read 0 until the first emission.
    val historyAll by remember(container) { container.history.observeAll() }
        .collectAsStateWithLifecycle(emptyList())
    val favoritesAll by remember(container) { container.favorites.observeAll() }
        .collectAsStateWithLifecycle(emptyList())
    val scope = rememberCoroutineScope()
    // Drives the logout confirmation dialog; the card's logout button sets it and both dialog
    // actions clear it.
    var showLogout by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }

    val accountFocus = remember { FocusRequester() }
    // Keyed on Unit, so this runs once when the screen enters composition. The 150 ms delay gives
    // the card's button time to attach the requester, and runCatching discards the exception
    // requestFocus throws if it is still unattached.
    LaunchedEffect(Unit) {
        delay(150)
        runCatching { accountFocus.requestFocus() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TvColors.bg)
            .padding(horizontal = TvDimens.screenPadding),
    ) {
        TvPageHeader("我的", subtitle = "账号 · 资料库 · 设置")

        // 账号卡片
        AccountCard(
            displayName = account.displayName,
            accountId = account.accountId,
            loggedIn = account.loggedIn,
            focusRequester = accountFocus,
            onLogin = onOpenAccount,
            onLogout = { showLogout = true },
        )

        Spacer(Modifier.height(18.dp))

        // 资料库与设置入口
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each row in a pair takes weight 1f, so the two split the width left after the 12
                // dp gap equally.
                TvListRow(
                    title = "观看历史",
                    modifier = Modifier.weight(1f),
                    value = "${historyAll.size} 条",
                    icon = AppIcons.history,
                    onClick = onOpenHistory,
                )
                TvListRow(
                    title = "我的收藏",
                    modifier = Modifier.weight(1f),
                    value = "${favoritesAll.size} 部",
                    icon = AppIcons.favorite,
                    onClick = onOpenFavorites,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TvListRow(
                    title = "设置",
                    modifier = Modifier.weight(1f),
                    value = "播放 / 网络",
                    icon = AppIcons.settings,
                    onClick = onOpenSettings,
                )
                // With a room of 3 members where isHost is false, detail reads "3 人 · 跟随房主" and
                // value shows the room code; outside a room value is null.
                TvListRow(
                    title = "一起看",
                    modifier = Modifier.weight(1f),
                    detail = room?.let { "${it.members} 人 · ${if (it.isHost) "我是房主" else "跟随房主"}" } ?: "创建 / 加入房间",
                    value = room?.code,
                    icon = AppIcons.watchTogether,
                    onClick = onOpenWatchTogether,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TvListRow(
                    title = "检查更新",
                    modifier = Modifier.weight(1f),
                    value = "v2.0.2",
                    icon = AppIcons.update,
                    onClick = { container.update.checkManually() },
                )
                TvListRow(
                    title = "关于",
                    modifier = Modifier.weight(1f),
                    detail = "v2.0.2 · 仅供学习交流",
                    icon = AppIcons.info,
                    onClick = { showAbout = true },
                )
            }
        }
    }

    // Rendered after the Column in the same composable, so the dialog is composed above the page
    // content.
    if (showLogout) {
        // onConfirm hides the dialog first, then runs logout in the composition-scoped coroutine;
        // a failure is caught and dropped, so nothing is shown to the user and the account state
        // stays as the flow reports it.
        TvConfirmDialog(
            title = "退出登录",
            message = "退出后本机不再保留登录态，观看历史与收藏仍保存在本机，云端数据不会被删除。",
            confirmText = "退出",
            dismissText = "取消",
            onConfirm = {
                showLogout = false
                scope.launch { runCatching { container.account.logout() } }
            },
            onDismiss = { showLogout = false },
        )
    }
    if (showAbout) {
        TvAboutDialog(
            versionName = "2.0.2",
            onDismiss = { showAbout = false },
        )
    }
}

/**
 * Shows the avatar, the name and status lines, and one action button; loggedIn switches the avatar
 * colours, both texts and which button appears, and the given requester goes to whichever button
 * is shown.
 */
@Composable
private fun AccountCard(
    displayName: String,
    accountId: String,
    loggedIn: Boolean,
    focusRequester: FocusRequester,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(TvColors.panel)
            .padding(horizontal = 24.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(
                    if (loggedIn) TvColors.focus.copy(alpha = 0.18f)
                    else TvColors.panelHigh
                ),
            contentAlignment = Alignment.Center,
        ) {
            XjkIcon(
                AppIcons.person,
                contentDescription = null,
                tint = if (loggedIn) TvColors.focus else TvColors.textSecondary,
                size = 34.dp,
            )
        }
        Spacer(Modifier.width(18.dp))
        Column(Modifier.weight(1f)) {
            // When logged in, a blank displayName falls back to "已登录"; when logged out the name is
            // not shown at all.
            Text(
                if (loggedIn) displayName.ifBlank { "已登录" } else "未登录",
                color = TvColors.textPrimary,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
            )
            // A blank accountId is shown as a dash rather than an empty string.
            Text(
                if (loggedIn) "账号：${accountId.ifBlank { "—" }} · 已开启云同步"
                else "登录后可同步观看历史与收藏",
                color = TvColors.textSecondary,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 5.dp),
            )
        }
        Spacer(Modifier.width(14.dp))
        // Only one of the two buttons exists at a time, so the shared FocusRequester is attached
        // to exactly one node in either state.
        if (loggedIn) {
            TvButton("退出登录", onClick = onLogout, focusRequester = focusRequester)
        } else {
            TvButton(
                "登录 / 注册",
                onClick = onLogin,
                primary = true,
                icon = AppIcons.login,
                focusRequester = focusRequester,
            )
        }
    }
}
