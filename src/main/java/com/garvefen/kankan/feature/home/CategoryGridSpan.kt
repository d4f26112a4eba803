package com.garvefen.kankan.feature.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Maps an index of the category grid to the span of the item at that index. */
class CategoryGridSpan(
  private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
  private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * The scope gives the line's maxLineSpan, so the span function can make an item fill a whole
   * row.
   */
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
      span(scope, index, items[index])
}
