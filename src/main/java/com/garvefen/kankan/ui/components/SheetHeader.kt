/*
 * Draws a one-row sheet header with a bold single-line title that takes the leftover width, an
 * optional trailing slot, and a 36dp close target that calls onDismiss. The caller's modifier is
 * applied before full width and padding.
 */
package com.garvefen.kankan.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.Xjk

/**
 * sheet 标题条：标题 + 关闭 ✕。
 *
 * @param title 标题文本（单行，超长省略）。
 * @param onDismiss 点 ✕ 触发。
 * @param modifier 作用于整行。
 * @param trailing 标题**右侧**槽位（默认空）—— 排在标题与 ✕ 之间。
 */
@Composable
fun SheetHeader(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    // End padding is 8dp against 16dp at the start. The 36dp box centers a 20dp icon, which adds
    // another 8dp, so the icon sits 16dp from the edge, matching the title.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 14.dp, end = 8.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The title is the only weighted child. The trailing slot and close box are measured at
        // natural size first, so an overlong title ellipsizes instead of pushing them off the row.
        Text(
            text = title,
            // weight(1f) 占满左段，把[endContent]槽与 ✕ 钉到右端。
            modifier = Modifier.weight(1f),
            color = Xjk.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // 标题右侧槽 —— 空槽不渲染。
        if (trailing != null) trailing()
        // Putting clickable on the Box makes the whole 36dp square the tap target, not just the
        // 20dp icon.
        Box(
            modifier = Modifier.size(36.dp).clickable { onDismiss() },
            contentAlignment = Alignment.Center,
        ) {
            XjkIcon(
                glyph = AppIcons.close,
                contentDescription = "关闭",
                tint = Xjk.textPrimary,
                size = 20.dp,
            )
        }
    }
}
