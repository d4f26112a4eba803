/*
 * Lays out a heading row with 16dp side padding: a bold title on the left, a weighted spacer, and
 * an action link of text plus a forward arrow at the right edge.
 */
package com.garvefen.kankan.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
 * 分区标题：左侧粗体标题，右侧可选「[actionText] ›」入口。
 * [actionText] 与 [onAction] 都给出时才显示入口。
 */
@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = Xjk.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // The weighted spacer takes the width left over after the title and the link, pinning the
        // link to the right.
        Spacer(Modifier.weight(1f))
        if (actionText != null && onAction != null) {
            // Only the label and arrow are clickable, not the whole header row, so taps on the
            // title or on empty space do nothing.
            Row(
                modifier = Modifier.clickable(onClick = onAction),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(actionText, color = Xjk.textSecondary, fontSize = 13.sp)
                XjkIcon(AppIcons.forward, null, tint = Xjk.textTertiary, size = 14.dp)
            }
        }
    }
}
