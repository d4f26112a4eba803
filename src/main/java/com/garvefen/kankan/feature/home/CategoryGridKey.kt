package com.garvefen.kankan.feature.home

/** Maps an index of the category grid to the key of the item at that index. */
class CategoryGridKey(
  private val key: (Int, Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * Unlike the carousel key, this passes the index as well as the item. Returned keys must still
   * be unique.
   */
  override fun invoke(index: Int): Any? = key(index, items[index])
}
