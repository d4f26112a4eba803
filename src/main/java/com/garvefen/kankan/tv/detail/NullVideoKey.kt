/*
 * A key function that yields null for every video, whatever its fields.
 */
package com.garvefen.kankan.tv.detail

import com.garvefen.kankan.core.domain.Video

object NullVideoKey : (Video) -> Any? {
    override fun invoke(p1: Video): Any? = null
}
