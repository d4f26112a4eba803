/*
 * Provides a content-type function that ignores its argument entirely.
 */
package com.garvefen.kankan.feature.download

/** 影片组不区分内容类型，一律返回 null。 */
private object NullContentType : (Any) -> Nothing? {
    override fun invoke(ignored: Any): Nothing? = null
}
