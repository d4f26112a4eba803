/*
 * Builds the composable that a lazy row calls for each index to draw one carousel card. The lambda
 * looks up the item in the list given at construction and stacks three children in a Box: the
 * cover image, a gradient band and the title. Later children draw over earlier ones, so this order
 * sets the layering.
 */
package com.garvefen.kankan.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.garvefen.kankan.core.domain.CarouselItem
import com.garvefen.kankan.core.image.CoverUri
import com.garvefen.kankan.ui.theme.Xjk

/**
 * Item content of the carousel row: a 16:9 cover card with the title over a dark
 * gradient at the bottom. Clicking the card opens the item.
 */
class CarouselRowItemContent(
  private val items: List<CarouselItem>,
  private val onOpenInlined: (CarouselItem) -> Unit,
) {
  /**
   * The index must lie within items, or the list lookup throws. A width of 300dp with ratio
   * 1.7777778 gives a height of about 168.75dp. The clip comes before the background and the
   * click, so both follow the rounded corners.
   */
  val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
      val item = items[index]
      Box(
          Modifier
              .width(width = 300.dp)
              .aspectRatio(ratio = 1.7777778f)
              .clip(shape = RoundedCornerShape(12.dp))
              .background(color = Xjk.surfaceAlt)
              .clickable(onClick = { onOpenInlined(item) }),
      ) {
        val imageModifier = Modifier.fillMaxSize()
        // Crop scales the cover to fill the whole card and trims the overflow, so covers of other
        // ratios leave no empty bars.
        AsyncImage(
            contentDescription = item.title,
            model = CoverUri.wrap(item.cover),
            contentScale = ContentScale.Crop,
            modifier = imageModifier,
        )
        // Fades from transparent to 68% black over the bottom 56dp, giving the white title a dark
        // backdrop whatever the cover shows.
        Box(
            Modifier
                .fillMaxWidth()
                .align(alignment = Alignment.BottomCenter)
                .height(height = 56.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.68f)),
                    ),
                ),
        )
        // One line with an ellipsis keeps long titles inside the dark band instead of wrapping
        // above it.
        Text(
            item.title,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontWeight = FontWeight.Medium,
            fontSize = 14.sp,
            color = Color.White,
            modifier = Modifier
                .align(alignment = Alignment.BottomStart)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        )
      }
  }
}
