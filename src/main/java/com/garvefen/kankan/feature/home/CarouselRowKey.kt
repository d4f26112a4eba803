package com.garvefen.kankan.feature.home

/** Maps an index of the carousel row to the key of the item at that index. */
class CarouselRowKey(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * The index must lie within items. The key function sees only the item, so keys must be unique
   * across items, since lazy lists reject duplicate keys.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
