package com.garvefen.kankan.feature.home

/** Maps an index of the carousel row to the content type of the item at that index. */
class CarouselRowContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * The index must lie within items. Items given the same type can reuse each other's
   * compositions.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
