/*
 * Renders the TV account page, which shows either a login/register form or a signed-in summary
 * depending on the loggedIn flag in the LoginViewModel state collected at the top. The screen owns
 * one FocusRequester and hands it to whichever branch is composed, so after each loggedIn change a
 * delayed request moves focus to the login chip or the logout button. Form edits go through
 * TvTextField into the view model setters, and the submit button calls vm::submit. The screen
 * calls onBack once the state reports both a successful login and a logged-in account. Logout
 * first goes through a confirmation dialog, whose confirm action launches logoutAccount in a
 * remembered coroutine scope.
 */
package com.garvefen.kankan.tv.library

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvefen.kankan.di.AppContainer
import com.garvefen.kankan.feature.account.LoginTab
import com.garvefen.kankan.feature.account.LoginUiState
import com.garvefen.kankan.feature.account.LoginViewModel
import com.garvefen.kankan.tv.ui.TvButton
import com.garvefen.kankan.tv.ui.TvChip
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.TvConfirmDialog
import com.garvefen.kankan.tv.ui.TvPageHeader
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * TV 端登录 / 注册页。
 *
 *  - 没登录：顶部「登录 | 注册」两个 Chip 切换模式；下面账号 / 密码
 *    （注册再加确认密码）输入框 [TvTextField]、错误提示、加载圈、提交按钮；底部两行提示文字。
 *  - 已登录：一张居中卡片，头像、昵称、账号、上次同步时间，[完成] 与 [退出登录]。
 *  - 返回 → [onBack]()；登录态变化后焦点落在「登录」Chip / 「退出登录」按钮上。
 */
@Composable
fun TvAccountScreen(
    container: AppContainer,
    onBack: () -> Unit,
) {
    // The factory builds the view model from container.account; viewModel() keeps one instance per
    // owner, so the factory runs only when no stored instance exists yet.
    val vm: LoginViewModel = viewModel(
        factory = viewModelFactory { initializer { LoginViewModel(container.account) } },
    )
    // Each new state value recomposes the screen; collection pauses while the lifecycle is below
    // STARTED.
    val state by vm.state.collectAsStateWithLifecycle()
    // These flags are read into locals so that the LaunchedEffect keys below restart exactly when
    // one of them flips.
    val loggedIn = state.loggedIn
    val loginSucceeded = state.loginSucceeded

    // Dialog visibility is kept in local remembered state rather than in the view model, so it
    // resets whenever this screen leaves composition.
    var showLogoutConfirm by remember { mutableStateOf(false) }
    // The scope is bound to this composition, so the logout coroutine started from the dialog is
    // cancelled if the screen leaves composition first.
    val scope = rememberCoroutineScope()
    // 已登录态 / 未登录态共用同一个焦点请求器。
    val firstFocus = remember { FocusRequester() }
    // 登录态切换后稍等新内容挂上，再请求焦点。
    LaunchedEffect(loggedIn) {
        delay(150)
        // requestFocus throws when the requester is not attached to any node, for example if the
        // screen was removed during the delay; runCatching drops that error instead of crashing.
        runCatching { firstFocus.requestFocus() }
    }
    // 登录 / 注册成功后返回。
    LaunchedEffect(loginSucceeded, loggedIn) {
        // This reads the current state instead of the captured keys, and both flags must be true.
        // For example, loginSucceeded true with loggedIn still false does nothing until loggedIn
        // also becomes true and the effect re-runs.
        if (state.loginSucceeded && state.loggedIn) onBack()
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(TvColors.bg),
    ) {
        // The title follows loggedIn, and the same onBack serves as the header's back action, the
        // card's done button and the success exit.
        TvPageHeader(
            title = if (loggedIn) "我的账号" else "登录 / 注册",
            onBack = onBack,
            subtitle = "登录后观看历史与收藏会自动同步到云端",
        )

        // weight(1f) gives the body the height left below the header, which gives the inner
        // verticalScroll a bounded height to scroll within.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (loggedIn) {
                // Only one branch is composed at a time, so firstFocus is attached to exactly one
                // node: here the logout button, and otherwise the login chip.
                SignedInCard(
                    nickname = state.account.displayName,
                    accountId = state.account.accountId,
                    lastSyncAtMs = state.account.lastSyncAtMs,
                    syncing = state.account.syncing,
                    firstFocus = firstFocus,
                    onLogout = { showLogoutConfirm = true },
                    onDone = onBack,
                )
            } else {
                // The form reads tab, field values, error, loading and submitEnabled from state,
                // and it writes back only through vm calls.
                AuthForm(
                    state = state,
                    vm = vm,
                    firstFocus = firstFocus,
                )
            }
        }
    }

    // Confirm clears the flag before launching the logout coroutine, so the dialog closes without
    // waiting for that work to finish.
    if (showLogoutConfirm) {
        TvConfirmDialog(
            title = "退出登录",
            message = "退出后本机不再保留登录态，观看历史与收藏仍保存在本机，云端数据不会被删除。",
            confirmText = "退出",
            dismissText = "取消",
            onConfirm = {
                showLogoutConfirm = false
                scope.launch { logoutAccount(container) }
            },
            onDismiss = { showLogoutConfirm = false },
        )
    }
}

// ---------------------------------------------------------------- signed-in

@Composable
private fun SignedInCard(
    nickname: String,
    accountId: String,
    lastSyncAtMs: Long,
    syncing: Boolean,
    firstFocus: FocusRequester,
    onLogout: () -> Unit,
    onDone: () -> Unit,
) {
    // Horizontal padding and vertical scroll keep the fixed-width card reachable when it is taller
    // than the space below the header.
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 48.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(20.dp))
        // clip comes before background so the panel fill takes the 20 dp rounded corners, and
        // padding after them insets the content inside the fill.
        Column(
            Modifier
                .width(760.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(TvColors.panel)
                .padding(horizontal = 36.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 大头像：圆形底色 + 人像图标。
            Box(
                Modifier
                    .size(80.dp)
                    .clip(CircleShape)
                    .background(TvColors.focus.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                // A null content description is passed, so the avatar icon adds no text of its
                // own.
                XjkIcon(AppIcons.person, null, tint = TvColors.focus, size = 40.dp)
            }
            Spacer(Modifier.height(18.dp))
            // A blank nickname, whether empty or whitespace only, falls back to a generic
            // signed-in label.
            Text(
                text = nickname.ifBlank { "已登录" },
                color = TvColors.textPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            // A blank account id shows a dash, so the line never ends with an empty value.
            Text(
                text = "账号：" + accountId.ifBlank { "—" },
                color = TvColors.textSecondary,
                fontSize = 16.sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = when {
                    // Branch order matters. Syncing wins even when an earlier timestamp exists,
                    // and any lastSyncAtMs of zero or below counts as never synced. For example,
                    // syncing=false with lastSyncAtMs=0 shows the never-synced text.
                    syncing -> "正在同步观看历史与收藏…"
                    lastSyncAtMs > 0L -> "上次同步：${tvRelativeTime(lastSyncAtMs)}"
                    else -> "还没有同步过"
                },
                color = TvColors.textTertiary,
                fontSize = 15.sp,
            )
            Spacer(Modifier.height(28.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Done is the primary button, but the shared focus requester is on logout, so
                // logout receives focus after a login-state change.
                TvButton(text = "完成", onClick = onDone, primary = true)
                TvButton(text = "退出登录", onClick = onLogout, focusRequester = firstFocus)
            }
        }
    }
}

// ---------------------------------------------------------------- auth form

@Composable
private fun AuthForm(
    state: LoginUiState,
    vm: LoginViewModel,
    firstFocus: FocusRequester,
) {
    // The form uses the same padding and scroll pattern as the signed-in card, so the register
    // fields stay reachable on short screens.
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 48.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Spacer(Modifier.height(10.dp))
        // 输入区固定宽度并水平居中。
        Column(Modifier.width(680.dp).align(Alignment.CenterHorizontally)) {
            // 登录 / 注册 Chip 切换。
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The focus requester sits on the login chip whichever tab is selected, so focus
                // lands here even while the register tab is active.
                TvChip(
                    label = "登录",
                    selected = state.tab == LoginTab.LOGIN,
                    onClick = { vm.setTab(LoginTab.LOGIN) },
                    modifier = Modifier.focusRequester(firstFocus),
                )
                TvChip(
                    label = "注册",
                    selected = state.tab == LoginTab.REGISTER,
                    onClick = { vm.setTab(LoginTab.REGISTER) },
                )
            }
            Spacer(Modifier.height(24.dp))

            // Every edit is forwarded to the view model, and the field shows state.username read
            // back from it, so the stored value is what the field displays.
            TvTextField(
                value = state.username,
                onValueChange = vm::setUsername,
                label = "账号",
                placeholder = "请输入账号 / 邮箱",
                imeAction = ImeAction.Next,
                keyboardType = KeyboardType.Text,
            )
            Spacer(Modifier.height(16.dp))
            // In register mode the IME action is Next, which moves focus down to the confirm
            // field; in login mode it is Done, which only hides the keyboard.
            TvTextField(
                value = state.password,
                onValueChange = vm::setPassword,
                label = "密码",
                placeholder = "请输入密码",
                isPassword = true,
                imeAction = if (state.tab == LoginTab.REGISTER) ImeAction.Next else ImeAction.Done,
                keyboardType = KeyboardType.Password,
            )
            // The confirm field is composed only on the register tab. Switching to login removes
            // it from the layout and changes the password field's IME action.
            if (state.tab == LoginTab.REGISTER) {
                Spacer(Modifier.height(16.dp))
                TvTextField(
                    value = state.confirm,
                    onValueChange = vm::setConfirm,
                    label = "确认密码",
                    placeholder = "再输入一次密码",
                    isPassword = true,
                    imeAction = ImeAction.Done,
                    keyboardType = KeyboardType.Password,
                )
            }

            // A null, empty or whitespace-only error hides the message and its spacer; the ?: ""
            // only satisfies the nullable type.
            if (!state.error.isNullOrBlank()) {
                Spacer(Modifier.height(14.dp))
                Text(text = state.error ?: "", color = TvColors.error, fontSize = 16.sp)
            }

            Spacer(Modifier.height(26.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The loading cases come first so that they take priority over the plain labels.
                // For example, loading with the REGISTER tab selected shows the registering text,
                // and not loading with LOGIN shows the login text.
                TvButton(
                    text = when {
                        state.loading && state.tab == LoginTab.LOGIN -> "登录中…"
                        state.loading -> "注册中…"
                        state.tab == LoginTab.LOGIN -> "登录"
                        else -> "注册"
                    },
                    onClick = vm::submit,
                    primary = true,
                    enabled = state.submitEnabled,
                    icon = if (state.tab == LoginTab.LOGIN) AppIcons.login else AppIcons.person,
                )
                // The spinner only appears beside the button. Whether the button can be pressed
                // depends solely on submitEnabled.
                if (state.loading) {
                    Spacer(Modifier.width(18.dp))
                    CircularProgressIndicator(
                        modifier = Modifier.size(26.dp),
                        strokeWidth = 3.dp,
                        color = TvColors.focus,
                    )
                }
            }

            Spacer(Modifier.height(20.dp))
            // Both hint lines are fixed text and are shown in login and register modes alike.
            Text(
                text = "提示：焦点停在输入框上按 OK 呼出系统键盘；账号与密码请使用英文 / 数字。",
                color = TvColors.textTertiary,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "注册即表示同意仅将本账号用于同步观看历史与收藏。",
                color = TvColors.textTertiary,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
        }
    }
}

/**
 * 一行可聚焦的输入框（标签 + [BasicTextField]）。获得焦点或按 OK 时弹出软键盘；
 * IME 的完成键收起键盘，下一项键把焦点下移。
 */
@Composable
private fun TvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
) {
    // This local flag mirrors the field's focus and drives the border width and color, which are 3
    // dp focus-colored when focused and 1 dp line-colored otherwise.
    var focused by remember { mutableStateOf(false) }
    // The controller can be null, which is why every show and hide call below uses ?.
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    Column(modifier.fillMaxWidth()) {
        Text(text = label, color = TvColors.textTertiary, fontSize = 15.sp)
        Spacer(Modifier.height(8.dp))
        // The password transformation only masks what is drawn; onValueChange still receives the
        // unmasked text.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(
                color = TvColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
            keyboardActions = KeyboardActions(
                // 完成 = 收起键盘。
                onDone = { keyboard?.hide() },
                // IME 上的 ▶ / Next：把焦点下移到下一项（密码框 / 提交按钮）。
                onNext = { focusManager.moveFocus(FocusDirection.Down) },
            ),
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(TvColors.focus),
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .onFocusChanged {
                    // The keyboard is shown on every focus gain, so moving onto a field with the
                    // D-pad already opens the IME, and runCatching keeps a failing show() from
                    // crashing.
                    focused = it.isFocused
                    // 焦点落在输入框上时主动拉起 IME。
                    if (it.isFocused) runCatching { keyboard?.show() }
                }
                // 焦点在输入框时按 OK（DirectionCenter / Enter）也唤起 IME。
                .onKeyEvent { event ->
                    if ((event.key == Key.DirectionCenter || event.key == Key.Enter) &&
                        event.type == KeyEventType.KeyDown
                    ) {
                        // Only KeyDown triggers the call, so a single press does not call show()
                        // twice through its KeyUp event.
                        runCatching { keyboard?.show() }
                    }
                    // Returning false leaves the key event unconsumed, so the text field and
                    // parent handlers still receive OK and Enter.
                    false
                }
                .clip(RoundedCornerShape(12.dp))
                .background(TvColors.panelHigh)
                .border(
                    width = if (focused) 3.dp else 1.dp,
                    color = if (focused) TvColors.focus else TvColors.line,
                    shape = RoundedCornerShape(12.dp),
                ),
            decorationBox = { inner ->
                Row(
                    Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // weight(1f) makes the field take the full row width, and the placeholder is
                    // drawn in the same Box under the text only while the value is empty.
                    Box(Modifier.weight(1f)) {
                        if (value.isEmpty()) {
                            Text(
                                text = placeholder,
                                color = TvColors.textTertiary,
                                fontSize = 17.sp,
                            )
                        }
                        // The decoration box must call inner() for the editable text and cursor to
                        // be drawn and to receive input.
                        inner()
                    }
                }
            },
        )
    }
}
