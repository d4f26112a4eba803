/*
 * Holds Compose text lambdas as properties of one object, so each is created once when the object
 * initializes and the same instance is handed to a dialog slot on every recomposition. Values
 * typed RowScope.() -> Unit match button content slots, and the plain ones match title and body
 * slots. Most dialogs take a confirm label, a dismiss label, a title and a grey 13 sp body.
 */
package com.garvefen.kankan.feature.download

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.garvefen.kankan.ui.theme.Xjk

// Shared button, title and text contents for the dialogs of the downloads screen.
// Not named ComposableSingletons$DownloadsScreenKt: the compiler generates that class for DownloadsScreen.kt.
object DownloadsScreenTexts {

    /**
     * Mobile-data prompt: "continue download" and "cancel" buttons.
     */
    internal val `lambda$1847464945`: @Composable RowScope.() -> Unit = {
        Text("继续下载")
    }

    internal val `lambda$711520499`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$424723960`: @Composable () -> Unit = {
        Text("使用移动网络下载？")
    }

    /**
     * The body states Wi-Fi-only mode is on and this permission lasts 10 minutes, ending on return
     * to Wi-Fi; the text is fixed and reads no setting.
     */
    internal val `lambda$_143248263`: @Composable () -> Unit = {
        Text(
            "已开启「仅 Wi-Fi 下载」。本次授权 10 分钟内有效，切回 Wi-Fi 后自动失效。",
            color = Xjk.textSecondary,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
    }

    /**
     * Cancel-all dialog: "cancel all" and "think again" buttons.
     */
    internal val `lambda$_2069118246`: @Composable RowScope.() -> Unit = {
        Text("全部取消")
    }

    internal val `lambda$1504929628`: @Composable RowScope.() -> Unit = {
        Text("再想想")
    }

    internal val `lambda$771362593`: @Composable () -> Unit = {
        Text("取消全部下载？")
    }

    /**
     * The body says downloaded segments are deleted and task records are kept as "cancelled".
     */
    internal val `lambda$410902882`: @Composable () -> Unit = {
        Text(
            "已下载的分片会被删除，任务记录保留为「已取消」。",
            color = Xjk.textSecondary,
            fontSize = 13.sp,
        )
    }

    /**
     * The destructive button is tinted Xjk.error; this delete group has no body.
     */
    internal val `lambda$1242855673`: @Composable RowScope.() -> Unit = {
        Text("删除", color = Xjk.error)
    }

    internal val `lambda$521936251`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$_211630784`: @Composable () -> Unit = {
        Text("删除这个下载？")
    }

    /**
     * A second delete group with the same labels, and a body warning that records and files are
     * removed for good.
     */
    internal val `lambda$259862296`: @Composable RowScope.() -> Unit = {
        Text("删除", color = Xjk.error)
    }

    internal val `lambda$_461057126`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$_1555083872`: @Composable () -> Unit = {
        Text(
            "任务记录和已下载文件都会被删除，无法恢复。",
            color = Xjk.textSecondary,
            fontSize = 13.sp,
        )
    }

    internal val `lambda$_723131081`: @Composable RowScope.() -> Unit = {
        Text("清除")
    }

    internal val `lambda$_1444050503`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$2117349758`: @Composable () -> Unit = {
        Text("清除未完成任务？")
    }

    /**
     * Failed and cancelled records and leftover files are removed; active and finished tasks are
     * untouched.
     */
    internal val `lambda$1756890047`: @Composable () -> Unit = {
        Text(
            "失败 / 已取消的记录和残留文件会被删除，正在下载和已完成的任务不受影响。",
            color = Xjk.textSecondary,
            fontSize = 13.sp,
        )
    }

    /**
     * This concurrent-downloads group has only a dismiss label and a title.
     */
    internal val `lambda$_1706124458`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$1134356381`: @Composable () -> Unit = {
        Text("同时下载数")
    }
}
