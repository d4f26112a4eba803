package com.garvefen.kankan.feature.mine

// Default content type for lazy list items: every item has none.
private object DefaultContentType : (Any?) -> Any? {
    /**
     * Returning null puts every item into one shared content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
