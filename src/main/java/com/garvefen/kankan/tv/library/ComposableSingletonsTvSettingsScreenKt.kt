/*
 * Holds fixed composable lambdas for the TV settings list: four headings built with TvGroupLabel
 * and one footer line. Each is typed as a LazyItemScope extension, so it can be handed straight to
 * a lazy list item as its content. Because they are vals on an object, each lambda is created once
 * and the same instance is reused rather than rebuilt on every recomposition.
 */
package com.garvefen.kankan.tv.library

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvefen.kankan.tv.ui.TvColors

/** TvSettingsScreen 分组标题与页脚的 Compose 静态 lambda 单例（声明为 lazy 项）。 */
internal object ComposableSingletonsTvSettingsScreenKt {
    internal val networkGroupLabel: @Composable LazyItemScope.() -> Unit = {
        TvGroupLabel("网络")
    }
    internal val displayGroupLabel: @Composable LazyItemScope.() -> Unit = {
        TvGroupLabel("显示")
    }
    internal val playbackGroupLabel: @Composable LazyItemScope.() -> Unit = {
        TvGroupLabel("播放")
    }
    internal val appGroupLabel: @Composable LazyItemScope.() -> Unit = {
        TvGroupLabel("应用")
    }
    /**
     * Styled inline rather than through TvGroupLabel: indented 20dp from the start and 14dp from
     * the top, in the tertiary text colour.
     */
    internal val footerNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "© 2026 幕间 · 仅供学习交流",
            modifier = Modifier.padding(start = 20.dp, top = 14.dp),
            color = TvColors.textTertiary,
            fontSize = 13.sp,
        )
    }
}
