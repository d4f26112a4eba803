package com.garvefen.kankan.feature.home

/** Content type of the category grid: null for every item. */
class CategoryGridContentType(
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // This lookup keeps an out-of-range index throwing, as the other mappers do.
    items[index]
    return null
  }
}
