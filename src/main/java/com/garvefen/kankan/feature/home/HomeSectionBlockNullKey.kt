package com.garvefen.kankan.feature.home

// Default key / content type: null for every item.
internal object HomeSectionBlockNullKey : Function1<Any?, Nothing?> {
    /**
     * A single shared instance; the Any? parameter accepts items of any type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
