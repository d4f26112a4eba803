/*
 * Draws a media detail header with a fixed-size poster on the left. To its right is a column
 * holding the title, an optional score pill, an optional intro button, genre and status lines, and
 * an evenly split row of actions. MediaInfoHeader keeps no state: everything comes from its
 * parameters, and it hands each action to MediaActionItem and the score to DoubanScorePill. Click
 * handling is attached only when the matching callback is non-null, or, for actions, only when the
 * action is enabled. The text column is at least as tall as the poster, so a weighted spacer can
 * push the actions down to the poster's bottom edge.
 */
package com.garvefen.kankan.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.garvefen.kankan.core.image.CoverUri
import com.garvefen.kankan.ui.icons.AppIcons
import com.garvefen.kankan.ui.icons.XjkIcon
import com.garvefen.kankan.ui.theme.LocalShowScore
import com.garvefen.kankan.ui.theme.Xjk

/**
 * 影片信息头部：封面入口 + 标题(+豆瓣) + 类型/状态 + 操作区。
 */
@Composable
fun MediaInfoHeader(
    title: String,
    poster: String,
    genres: String,
    status: String,
    doubanScore: Double?,
    actions: List<MediaAction>,
    modifier: Modifier = Modifier,
    onIntroClick: (() -> Unit)? = null,
    onPosterClick: (() -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 封面入口
        Box(
            modifier = Modifier.width(91.dp).height(121.dp).clip(RoundedCornerShape(7.dp)).background(Xjk.surfaceAlt)
                .then(if (onPosterClick != null) Modifier.clickable(onClick = onPosterClick) else Modifier),
            contentAlignment = Alignment.TopStart,
        ) {
            // With a blank poster the Box stays empty, so only the Xjk.surfaceAlt background fills
            // the 91x121dp slot.
            if (poster.isNotBlank()) {
                // Crop fills the 91dp by 121dp slot and trims whichever side of the image
                // overflows, instead of leaving bars.
                AsyncImage(
                    model = CoverUri.wrap(poster),
                    contentDescription = title,
                    modifier = Modifier.fillMaxWidth().height(121.dp),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column the width left after the 32dp horizontal padding, the 91dp
        // poster and the 12dp spacer. The 121dp minimum height matches the poster, so the weighted
        // spacer below has room to grow.
        Column(modifier = Modifier.weight(1f).heightIn(min=121.dp)) {
            // ── 标题行：豆瓣+简介按钮的右缘平齐内容区右缘 ────────────
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // 标题 + 豆瓣紧贴在一行起点，让出靠右的简介按钮
                Row(
                    modifier = Modifier.padding(end = if (onIntroClick != null) 62.dp else 0.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the title take only what the score pill leaves, so a long
                    // title ellipsizes after two lines rather than pushing the pill out of the
                    // row.
                    Text(
                        text = title, modifier = Modifier.weight(1f),
                        color = Xjk.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis, maxLines = 2,
                    )
                    // 豆瓣评分按开关显示
                    if (LocalShowScore.current && doubanScore != null && doubanScore > 0.0) {
                        // Reached only when the LocalShowScore flag is true and the score is
                        // non-null and above zero, so a score of 0.0 is handled the same as no
                        // score.
                        Spacer(Modifier.width(8.dp))
                        DoubanScorePill(doubanScore)
                    }
                }
                // 右上角「简介 ⓘ」按钮
                if (onIntroClick != null) {
                    // This button sits in the same Box, aligned TopEnd, on top of the title row.
                    // The 62dp end padding given to the title row keeps the title and pill out
                    // from under it; if the button grows wider than that, they will overlap.
                    Row(
                        modifier = Modifier.align(Alignment.TopEnd)
                            .clip(RoundedCornerShape(50))
                            .clickable(onClick = onIntroClick)
                            .padding(start = 8.dp, top = 1.dp, bottom = 1.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("简介", color = Xjk.textSecondary, fontSize = 12.sp)
                        XjkIcon(AppIcons.intro, "简介", tint = Xjk.textTertiary, size = 14.dp)
                    }
                }
            }
            // Genres get one line and status gets two. A blank value skips its Text entirely,
            // including its top padding.
            if (genres.isNotBlank()) Text(genres, color = Xjk.metaText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
            if (status.isNotBlank()) Text(status, color = Xjk.metaText, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 3.dp))
            // This spacer takes up whatever height is left inside the 121dp minimum. If the title
            // and text lines are already taller than that, it shrinks to zero and the actions
            // follow them directly.
            Spacer(Modifier.weight(1f))   // 操作按钮贴近底部
            // 操作区：全宽等分
            if (actions.isNotEmpty()) Row(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each item gets weight(1f), so n actions split the width into n equal cells. That
                // leaves SpaceEvenly no free space to distribute.
                actions.forEach { action -> MediaActionItem(action, Modifier.weight(1f)) }
            }
        }
    }
}

/** 操作项：图标 21dp、文字 10sp、间距紧。 */
@Composable
private fun MediaActionItem(action: MediaAction, modifier: Modifier = Modifier) {
    // Disabled takes priority over selected, so a disabled but selected action still gets the
    // tertiary tint. Disabled actions also get no clickable modifier, and the icon and label share
    // this tint.
    val tint = when { !action.enabled -> Xjk.textTertiary; action.selected -> Xjk.brand; else -> Xjk.metaText }
    // 紧凑内边距让操作一行铺满全宽
    Column(
        modifier = modifier
            .then(if (action.enabled) Modifier.clickable(onClick = action.onClick) else Modifier)
            .padding(vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        XjkIcon(action.icon, action.label, tint = tint, size = 21.dp)
        Text(action.label, color = tint, fontSize = 10.sp, modifier = Modifier.padding(top = 2.dp), maxLines = 1)
    }
}

/** 豆瓣评分胶囊，如「豆瓣 9.1」 */
@Composable
private fun DoubanScorePill(score: Double) {
    Row(
        modifier = Modifier.clip(RoundedCornerShape(7.dp)).background(Xjk.goldSoft)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("豆瓣", color = Xjk.gold, fontSize = 9.sp, fontWeight = FontWeight.Medium)
        // "%.1f" rounds to one decimal place, so 8.96 shows as "9.0". String.format uses the
        // default locale, so the decimal separator can vary by device.
        Text("%.1f".format(score), color = Xjk.gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
