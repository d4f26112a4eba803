package com.garvefen.kankan.feature.home

/** Default content type of the continue-watching row: every item maps to null. */
object ContinueWatchingNullKey : (Any?) -> Nothing? {
  /**
   * Null for every item gives the whole row one shared content type.
   */
  override fun invoke(p1: Any?): Nothing? = null
}
