package com.garvefen.kankan.feature.home

/** Default content type of the carousel row: every item maps to null. */
object CarouselRowNullKey : (Any?) -> Nothing? {
  /**
   * Returning null for every item puts all items in one shared content type, so any item's
   * composition can be reused for any other.
   */
  override fun invoke(p1: Any?): Nothing? = null
}
