/*
 * Full-screen placeholder composables for the loading, empty and error states. Each one passes its
 * content to the private StateColumn, which fills the parent, pads it by 24 dp and centres the
 * children both ways with 12 dp between them. The three views therefore share one layout and
 * differ only in what they put inside it.
 */
package com.garvefen.kankan.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvefen.kankan.ui.theme.Xjk

// 整页占位：加载中 / 空 / 出错，居中铺满父布局。

/** 加载中：居中转圈。 */
@Composable
fun LoadingView() {
    StateColumn { CircularProgressIndicator(color = Xjk.brand) }
}

/** 空状态：可选表情 + 提示文字。 */
@Composable
fun EmptyView(message: String, emoji: String? = null) {
    StateColumn {
        // With no emoji only the message is shown, and the 12 dp gap falls only between children
        // that are present.
        if (emoji != null) Text(emoji, fontSize = 40.sp)
        Text(message, color = Xjk.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/** 出错：错误文字 +「重试」。 */
@Composable
fun ErrorView(message: String, onRetry: () -> Unit) {
    StateColumn {
        Text(message, color = Xjk.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
        TextButton(onClick = onRetry) { Text("重试", color = Xjk.brand) }
    }
}

@Composable
private fun StateColumn(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}
