/*
 * Draws the account screen and routes every user action back to a LoginViewModel built from the
 * given AccountRepository. The ViewModel's state is collected here and decides between two
 * layouts: a tabbed login or register form, or a card for the signed-in account. Text edits, tab
 * switches, the password-visibility toggle, submit and logout all go to ViewModel methods, and the
 * screen only redraws from the state it gets back. The parent learns of success through
 * onLoggedIn, which fires from an effect watching the state and from the top bar's action once
 * signed in. The private helpers below hold no state and only draw the values and callbacks passed
 * to them.
 */
package com.garvefen.kankan.feature.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garvefen.kankan.core.domain.AccountRepository
import com.garvefen.kankan.feature.mine.ScreenTopBar
import com.garvefen.kankan.feature.mine.relativeTime
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk

/**
 * 登录 / 注册页。
 *
 *  - 未登录：账号密码表单，Tab 在「登录 / 注册」间切换；注册多一个确认密码框。
 *  - 已登录：展示账号信息 + 上次同步时间 + 退出。
 *
 * 登录/注册成功后回调 [onLoggedIn]。
 */
@Composable
fun LoginScreen(
    account: AccountRepository,
    onBack: () -> Unit,
    onLoggedIn: () -> Unit,
) {
    // The factory's initializer runs only when the current ViewModelStoreOwner has no
    // LoginViewModel yet. Later recompositions reuse the existing instance, so passing a different
    // account here does not replace the repository it already holds.
    val viewModel: LoginViewModel = viewModel(
        factory = viewModelFactory { initializer { LoginViewModel(account) } },
    )
    // Reading through a delegate means each state.x access reads the latest snapshot, and
    // collection pauses while the lifecycle is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // 登录/注册成功 → 通知外层。
    LaunchedEffect(state.loginSucceeded) {
        // The effect is keyed only on loginSucceeded, so it runs when that flag changes, not on
        // every recomposition. Requiring loggedIn as well means a success flag alone, without a
        // signed-in account, does not trigger navigation.
        if (state.loginSucceeded && state.loggedIn) onLoggedIn()
    }

    Column(modifier = Modifier.fillMaxSize().background(Xjk.surface)) {
        // When signed in, the subtitle "完成" becomes a tappable action that calls onLoggedIn
        // directly. When signed out, both the subtitle and its handler are null.
        ScreenTopBar(
            title = if (state.loggedIn) "我的账号" else "登录 / 注册",
            onBack = onBack,
            subtitle = if (state.loggedIn) "完成" else null,
            onSubtitleClick = if (state.loggedIn) onLoggedIn else null,
        )
        // Scroll comes before padding, so the scrollable area spans the full width and the 22dp
        // side inset is applied to the content inside it.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp),
        ) {
            if (state.loggedIn) {
                Spacer(Modifier.height(18.dp))
                // The displayed name falls back to the account id when displayName is blank. For
                // example, displayName "" with accountId "u123" shows "u123" as the name.
                SignedInCard(
                    name = state.account.displayName.ifBlank { state.account.accountId },
                    accountId = state.account.accountId,
                    lastSyncAtMs = state.account.lastSyncAtMs,
                    onLogout = viewModel::logout,
                )
            } else {
                Spacer(Modifier.height(22.dp))
                AuthTabs(tab = state.tab, onTabSelect = viewModel::setTab)
                Spacer(Modifier.height(22.dp))

                AuthField(
                    value = state.username,
                    onValueChange = viewModel::setUsername,
                    labelText = "用户名",
                    placeholderText = "请输入用户名",
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Next,
                )
                Spacer(Modifier.height(12.dp))
                AuthField(
                    value = state.password,
                    onValueChange = viewModel::setPassword,
                    labelText = "密码",
                    placeholderText = "请输入密码",
                    keyboardType = KeyboardType.Password,
                    imeAction = if (state.tab == LoginTab.REGISTER) ImeAction.Next else ImeAction.Done,
                    visualTransformation = if (state.passwordVisible) VisualTransformation.None
                    else PasswordVisualTransformation(),
                    trailingIcon = {
                        val eyeIcon = if (state.passwordVisible) AppIcons.eye else AppIcons.eyeOff
                        val eyeDesc = if (state.passwordVisible) "隐藏密码" else "显示密码"
                        XjkIcon(
                            glyph = eyeIcon, contentDescription = eyeDesc,
                            modifier = Modifier.clip(CircleShape).clickable(onClick = viewModel::togglePasswordVisible),
                            tint = Xjk.textTertiary, size = 20.dp,
                        )
                    },
                )
                // The confirm field is only composed on the register tab, so the login tab shows
                // two inputs and the register tab shows three.
                if (state.tab == LoginTab.REGISTER) {
                    Spacer(Modifier.height(12.dp))
                    AuthField(
                        value = state.confirm,
                        onValueChange = viewModel::setConfirm,
                        labelText = "确认密码",
                        placeholderText = "再输入一次密码",
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }

                if (state.error != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        state.error.orEmpty(),
                        color = Xjk.error, fontSize = 13.sp, lineHeight = 18.sp,
                    )
                }

                Spacer(Modifier.height(24.dp))
                // Whether the button can be pressed comes entirely from submitEnabled in the
                // state. When it is false, the grey disabled colours below are used.
                Button(
                    onClick = viewModel::submit,
                    enabled = state.submitEnabled,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Xjk.brand, contentColor = Xjk.textOnBrand,
                        disabledContainerColor = Xjk.surfaceAlt, disabledContentColor = Xjk.textTertiary,
                    ),
                ) {
                    // The spinner and the text share the button's row. While loading, the label is
                    // "请稍候…" on either tab; otherwise it reflects the current tab.
                    if (state.loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(
                        if (state.loading) "请稍候…" else if (state.tab == LoginTab.LOGIN) "登录" else "注册并登录",
                        fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    )
                }

                Spacer(Modifier.height(16.dp))
                Text(
                    "登录后观看历史与收藏会同步到云端，换设备也能接着看。",
                    color = Xjk.textTertiary, fontSize = 12.sp, lineHeight = 18.sp,
                )
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Draws one clickable column per LoginTab entry, in declaration order. Tapping a tab calls
 * onTabSelect even if that tab is already selected. Unselected tabs keep a 3dp underline box at
 * 0dp width, so every column has the same height and the titles stay aligned.
 */
@Composable
private fun AuthTabs(tab: LoginTab, onTabSelect: (LoginTab) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(26.dp)) {
        LoginTab.entries.forEach { entry ->
            val selected = entry == tab
            Column(
                modifier = Modifier.clickable { onTabSelect(entry) },
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    entry.title, fontSize = 19.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    color = if (selected) Xjk.textPrimary else Xjk.textTertiary,
                )
                Spacer(Modifier.height(6.dp))
                // 选中态下划线
                Box(
                    Modifier
                        .height(3.dp)
                        .width(if (selected) 22.dp else 0.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) Xjk.brand else Color.Transparent),
                )
            }
        }
    }
}

/**
 * Wraps OutlinedTextField as a single-line field with the shared colours. The keyboard type and
 * IME action are passed straight into KeyboardOptions. By default it shows plain text and has no
 * trailing icon.
 */
@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    labelText: String,
    placeholderText: String,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable (() -> Unit))? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(labelText, fontSize = 13.sp) },
        placeholder = { Text(placeholderText, color = Xjk.textTertiary, fontSize = 14.sp) },
        trailingIcon = trailingIcon,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Xjk.textPrimary, unfocusedTextColor = Xjk.textPrimary,
            focusedContainerColor = Xjk.bg, unfocusedContainerColor = Xjk.bg,
            focusedBorderColor = Xjk.brand, unfocusedBorderColor = Xjk.divider,
            focusedLabelColor = Xjk.brand, unfocusedLabelColor = Xjk.textSecondary,
            cursorColor = Xjk.brand,
        ),
    )
}

/**
 * Shows the signed-in account. Any lastSyncAtMs above 0 counts as a past sync and is shown through
 * relativeTime; 0 or a negative value shows the never-synced hint with the cloudOff icon.
 */
@Composable
private fun SignedInCard(name: String, accountId: String, lastSyncAtMs: Long, onLogout: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Xjk.bg)
            .padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(58.dp)
                    .clip(CircleShape)
                    .background(Xjk.brandSoft),
                contentAlignment = Alignment.Center,
            ) {
                XjkIcon(glyph = AppIcons.person, contentDescription = "头像", tint = Xjk.brandDark, size = 30.dp)
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column only the width left after the avatar and spacer, so
            // with maxLines = 1 a long name is cut off instead of pushing the layout wider.
            Column(Modifier.weight(1f)) {
                Text(name, fontSize = 19.sp, fontWeight = FontWeight.Bold, color = Xjk.textPrimary, maxLines = 1)
                Spacer(Modifier.height(4.dp))
                // A blank id shows "已登录" rather than an empty "ID: " label.
                Text(
                    if (accountId.isBlank()) "已登录" else "ID: $accountId",
                    fontSize = 12.sp, color = Xjk.textTertiary, maxLines = 1,
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            XjkIcon(
                glyph = if (lastSyncAtMs > 0) AppIcons.cloudDone else AppIcons.cloudOff,
                contentDescription = null,
                tint = Xjk.textSecondary, size = 18.dp,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                if (lastSyncAtMs > 0) "上次同步：${relativeTime(lastSyncAtMs)}" else "还没有同步过，可在设置里点「立即同步」",
                fontSize = 12.sp, color = Xjk.textSecondary,
            )
        }
        Spacer(Modifier.height(18.dp))
        // Logout is a plain Text made tappable. Clipping first makes the background and the ripple
        // pill-shaped. Because the padding comes after clickable, the whole padded area responds
        // to taps.
        Text(
            "退出登录",
            color = Xjk.error, fontSize = 15.sp, fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(50))
                .background(Xjk.surface)
                .clickable(onClick = onLogout)
                .padding(vertical = 12.dp),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "退出只会清除本机登录态，历史与收藏仍保留在本机。",
            color = Xjk.textTertiary, fontSize = 12.sp, lineHeight = 17.sp,
        )
    }
}
