/*
 * Holds the fixed content for the update dialog's slots as lambda properties of one object, so
 * each lambda is created once, when the object initializes, and the same instance is reused on
 * every use. The labels cover several dialog states: checking for updates, update available,
 * downloading, package ready, installing, and failure with retry. Button labels take a RowScope
 * receiver so they match a button's content slot. Titles, text and icons use a plain () -> Unit.
 */
package com.garvefen.kankan.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk

/**
 * UpdateDialog.kt 中各对话框槽位 (confirmButton/dismissButton/title/text/icon) 使用的
 * Composable lambda, 每个一个属性。
 */
internal object UpdateDialogLambdas {

    /**
     * Renders nothing, for a slot that must receive a non-null lambda but should show no content.
     */
    val emptyAt92: @Composable () -> Unit = {}
    val checkUpdateTitle: @Composable () -> Unit = { Text("检查更新", color = Xjk.textPrimary) }
    /**
     * Pairs a spinner with the label "checking latest version". Centering vertically lines the
     * 20dp spinner up with the 14sp text.
     */
    val checkingVersionRow: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A fixed 20dp square with a 2dp stroke keeps the spinner small enough for a text
            // slot.
            CircularProgressIndicator(
                modifier = Modifier.width(20.dp).height(20.dp),
                color = Xjk.brand,
                strokeWidth = 2.dp
            )
            // A 10dp gap separates the spinner from the label.
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = "正在检查最新版本…",
                color = Xjk.textSecondary,
                fontSize = 14.sp
            )
        }
    }
    /**
     * "Got it" in the brand color.
     */
    val gotItButton: @Composable RowScope.() -> Unit = {
        Text("知道了", color = Xjk.brand)
    }

    /**
     * Same content as checkUpdateTitle, held as its own lambda instance.
     */
    val checkUpdateTitleAt98: @Composable () -> Unit = { Text("检查更新", color = Xjk.textPrimary) }
    /**
     * Secondary actions such as exit and later use Xjk.textSecondary without extra weight.
     */
    val exitAppButton201: @Composable RowScope.() -> Unit = {
        Text("退出应用", color = Xjk.textSecondary)
    }
    val laterButton203: @Composable RowScope.() -> Unit = {
        Text("稍后", color = Xjk.textSecondary)
    }

    /**
     * The brand color plus SemiBold sets "update now" apart from the textSecondary buttons.
     */
    val updateNowButton: @Composable RowScope.() -> Unit = {
        Text("立即更新", color = Xjk.brand, fontWeight = FontWeight.SemiBold)
    }
    /**
     * A null contentDescription leaves this 28dp icon out of accessibility output.
     */
    val updateIcon: @Composable () -> Unit = {
        XjkIcon(
            glyph = AppIcons.update,
            contentDescription = null,
            tint = Xjk.brand,
            size = 28.dp
        )
    }

    val emptyAt249: @Composable () -> Unit = {}
    /**
     * Title shown while the update downloads.
     */
    val downloadingTitle: @Composable () -> Unit = { Text("正在下载更新", color = Xjk.textPrimary) }

    val exitAppButton292: @Composable RowScope.() -> Unit = {
        Text("退出应用", color = Xjk.textSecondary)
    }
    val laterButton294: @Composable RowScope.() -> Unit = {
        Text("稍后", color = Xjk.textSecondary)
    }

    /**
     * "Reinstall" uses the same brand color and SemiBold styling as updateNowButton.
     */
    val reinstallButton288: @Composable RowScope.() -> Unit = {
        Text("重新安装", color = Xjk.brand, fontWeight = FontWeight.SemiBold)
    }
    val downloadedIcon: @Composable () -> Unit = {
        XjkIcon(
            glyph = AppIcons.downloaded,
            contentDescription = null,
            tint = Xjk.brand,
            size = 28.dp
        )
    }
    /**
     * Body text saying the install package is ready.
     */
    val packageReadyText: @Composable () -> Unit = {
        Text(
            "安装包已就绪",
            color = Xjk.textPrimary
        )
    }

    val exitAppButton336: @Composable RowScope.() -> Unit = {
        Text("退出应用", color = Xjk.textSecondary)
    }
    val laterButton338: @Composable RowScope.() -> Unit = {
        Text("稍后", color = Xjk.textSecondary)
    }
    val reinstallButton332: @Composable RowScope.() -> Unit = {
        Text("重新安装", color = Xjk.brand, fontWeight = FontWeight.SemiBold)
    }
    /**
     * Body text saying installation is in progress.
     */
    val installingText: @Composable () -> Unit = {
        Text(
            "正在安装",
            color = Xjk.textPrimary
        )
    }

    val exitAppButton391: @Composable RowScope.() -> Unit = {
        Text("退出应用", color = Xjk.textSecondary)
    }
    val closeButton: @Composable RowScope.() -> Unit = {
        Text("关闭", color = Xjk.textSecondary)
    }
    /**
     * "Retry" is the only button in this group drawn in the brand color and SemiBold.
     */
    val retryButton: @Composable RowScope.() -> Unit = {
        Text("重试", color = Xjk.brand, fontWeight = FontWeight.SemiBold)
    }
    /**
     * Uses Xjk.error as its tint and is 26dp, smaller than the 28dp update and downloaded icons.
     */
    val warningIcon: @Composable () -> Unit = {
        XjkIcon(
            glyph = AppIcons.warning,
            contentDescription = null,
            tint = Xjk.error,
            size = 26.dp
        )
    }

    /**
     * A 13sp brand-colored label for the "install unknown apps" permission action. It takes a
     * RowScope receiver like the buttons.
     */
    val grantUnknownAppsText: @Composable RowScope.() -> Unit = {
        Text(
            "去授权「安装未知应用」",
            color = Xjk.brand,
            fontSize = 13.sp
        )
    }
}
