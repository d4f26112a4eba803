/*
 * A key function that yields null for every episode, whatever its fields.
 */
package com.garvefen.kankan.tv.detail

import com.garvefen.kankan.core.domain.Episode

object NullEpisodeKey : (Episode) -> Any? {
    override fun invoke(p1: Episode): Any? = null
}
