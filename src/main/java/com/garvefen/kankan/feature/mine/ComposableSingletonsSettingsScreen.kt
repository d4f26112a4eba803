/*
 * Provides fixed composable text for settings screen buttons, dialog titles and dialog bodies.
 * None of them read outer state, so one instance is reused. Button labels take a RowScope
 * receiver, while titles and bodies take none. All colors here come from Xjk rather than the
 * Material color scheme.
 */
package com.garvefen.kankan.feature.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.garvefen.kankan.ui.theme.Xjk

/** 设置页中不捕获外部状态的可组合 lambda。 */
internal val settingsRecheckLabel: @Composable RowScope.() -> Unit = { Text("重新检测", color = Xjk.brand) }
internal val settingsCloseLabel: @Composable RowScope.() -> Unit = { Text("关闭", color = Xjk.textSecondary) }
internal val settingsSourceStatusTitle: @Composable () -> Unit = { Text("数据源状态", color = Xjk.textPrimary) }
internal val settingsLogoutConfirmLabel: @Composable RowScope.() -> Unit = { Text("退出", color = Xjk.error) }
internal val settingsLogoutCancelLabel: @Composable RowScope.() -> Unit = { Text("取消", color = Xjk.textSecondary) }
internal val settingsLogoutDialogTitle: @Composable () -> Unit = { Text("退出登录", color = Xjk.textPrimary) }
/**
 * Only this body sets a typography style, bodyMedium, for the longer logout notice about local and
 * cloud data.
 */
internal val settingsLogoutDialogText: @Composable () -> Unit = {
    Text(
        "退出后本机不再保留登录态，观看历史与收藏仍保存在本机。云端数据不会被删除。",
        color = Xjk.textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
}
internal val settingsCancelLabel: @Composable RowScope.() -> Unit = { Text("取消", color = Xjk.textSecondary) }
