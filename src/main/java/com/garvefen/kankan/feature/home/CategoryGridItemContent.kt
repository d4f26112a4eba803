package com.garvefen.kankan.feature.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.garvefen.kankan.core.domain.Video
import com.garvefen.kankan.ui.components.PosterCell

/** Item content of the category grid: a poster cell that opens the video's detail page. */
class CategoryGridItemContent(
  private val items: List<Video>,
  private val onOpenDetailInlined: (String) -> Unit,
) {
  /**
   * Only the video's id reaches the handler, so the detail page must load the rest by id.
   */
  val content: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
      val video = items[index]
      PosterCell(video = video, onClick = { onOpenDetailInlined(video.id) })
  }
}
