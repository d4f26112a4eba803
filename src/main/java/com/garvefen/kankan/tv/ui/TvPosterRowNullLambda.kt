package com.garvefen.kankan.tv.ui

/** items 默认的 contentType：对任何项都返回 null */
object TvPosterRowNullLambda : (Any?) -> Nothing? {
    /**
     * Null for every item puts all items in one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
