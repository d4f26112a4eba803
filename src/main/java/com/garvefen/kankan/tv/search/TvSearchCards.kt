/*
 * Builds the cards for the TV search screen: a poster card for each Video result and a ranked chip
 * for each HotWord. searchCategoryLabel picks the badge text, and searchCategoryColor maps that
 * text to a theme color. The poster card uses both for its top-left badge. Both composables take
 * focus, scaling and clicks through tvFocusable. The poster card can also bind a FocusRequester
 * passed in by the caller, so the caller can move focus onto one chosen card.
 */
package com.garvefen.kankan.tv.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.garvefen.kankan.core.domain.HotWord
import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.core.domain.normalizeCategoryLabel
import com.garvefen.kankan.core.image.CoverUri
import com.garvefen.kankan.tv.ui.TvColors
import com.garvefen.kankan.tv.ui.tvFocusable
import com.garvefen.kankan.ui.theme.Xjk

/**
 * 搜索结果卡片的分类标签：依次尝试分类、类型名、类型名的第一段，都为空时回退为「影视」。
 */
fun searchCategoryLabel(video: Video): String {
    // Each step falls through to the next when its value is null or blank. For example, if
    // category gives nothing and typeName is "动作片/剧情" with no normalized match, the split on ASCII
    // comma, full-width comma, slash or enumeration comma yields "动作片". An empty typeName splits
    // into [""], which is blank, so the result is "影视".
    return normalizeCategoryLabel(video.category)?.takeIf { it.isNotBlank() }
        ?: normalizeCategoryLabel(video.typeName)?.takeIf { it.isNotBlank() }
        ?: video.typeName.split(',', '，', '/', '、').firstOrNull()?.trim()?.takeIf { it.isNotBlank() }
        ?: "影视"
}

/**
 * Only exact matches on these five names get a color. Raw first-segment labels such as "动作片", and
 * the fallback "影视", get typeUnknown.
 */
fun searchCategoryColor(label: String): Color = when (label) {
    "电影" -> Xjk.typeMovie
    "剧集" -> Xjk.typeTv
    "综艺" -> Xjk.typeVariety
    "动漫" -> Xjk.typeAnime
    "纪录片" -> Xjk.typeDocumentary
    else -> Xjk.typeUnknown
}

/**
 * 搜索结果结构化卡片：海报 + 标题 + 分类标签。
 */
@Composable
fun TvSearchPosterCard(
    video: Video,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    /** 非空时绑定到卡片，供外部请求焦点。 */
    requester: FocusRequester? = null,
) {
    // The label is worked out once, so the badge text and its background color come from the same
    // value.
    val label = searchCategoryLabel(video)
    // The requester is applied before tvFocusable, and the 4dp padding after it. The inset
    // therefore lies inside the focus shape, and the 1.06 scale enlarges the poster and the title
    // together.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .tvFocusable(shape = RoundedCornerShape(14.dp), focusScale = 1.06f, onClick = onClick)
            .padding(4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The frame is locked to a 2:3 width-to-height ratio, so a card 150dp wide gets a poster
        // 225dp tall whatever the image size. The clip keeps the cropped image and the corner
        // badges inside the rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(12.dp))
                .background(TvColors.panelHigh),
        ) {
            // Crop fills the whole frame and trims any overflow. The title doubles as the
            // accessibility description.
            AsyncImage(
                model = CoverUri.wrap(video.poster),
                contentDescription = video.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize(),
            )
            // 左上角分类标签
            Text(
                text = label,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .clip(RoundedCornerShape(topStart = 12.dp, bottomEnd = 10.dp))
                    .background(searchCategoryColor(label))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
            // 右上角评分徽章
            video.score?.takeIf { it > 0 }?.let { s ->
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xD9000000))
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                ) {
                    // This only runs for a score that is non-null and above zero. The score is
                    // shown with one decimal using the default locale, so 7.86 becomes "7.9".
                    Text(
                        text = "%.1f".format(s),
                        color = TvColors.gold,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // 底部渐变与备注信息
            video.remark?.takeIf { it.isNotBlank() }?.let { remark ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .align(Alignment.BottomCenter)
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, Color.Black.copy(alpha = 0.78f)),
                            ),
                        ),
                )
                // The gradient and this text appear only for a non-blank remark. The 46dp gradient
                // goes from transparent to 78% black so that the white text stays readable over
                // bright posters.
                Text(
                    text = remark,
                    color = Color.White,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 10.dp, end = 10.dp, bottom = 6.dp),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The title sits 8dp below the poster and is cut to one line with an ellipsis, so every
        // card keeps the same height.
        Text(
            text = video.title,
            color = TvColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 热搜关键词小胶囊。 */
@Composable
fun TvHotWordChip(word: HotWord, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The height is fixed at 48dp. The background and padding come after tvFocusable, so they
    // scale with focus at 1.05.
    Row(
        modifier = modifier
            .height(48.dp)
            .tvFocusable(shape = RoundedCornerShape(12.dp), focusScale = 1.05f, onClick = onClick)
            .background(TvColors.panelHigh)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Ranks 1 to 3 each get their own color, and every other value, including zero or
        // negatives, shares rankOther.
        Text(
            text = word.rank.toString(),
            color = when (word.rank) {
                1 -> Xjk.rank1
                2 -> Xjk.rank2
                3 -> Xjk.rank3
                else -> Xjk.rankOther
            },
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(10.dp))
        // The keyword follows a 10dp gap and shrinks to one line with an ellipsis when the chip's
        // width is limited.
        Text(
            text = word.word,
            color = TvColors.textPrimary,
            fontSize = 17.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
