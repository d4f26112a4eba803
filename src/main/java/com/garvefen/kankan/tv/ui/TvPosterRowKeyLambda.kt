/*
 * Turns a per-video key function into one that takes a list index, so each key comes from its
 * video.
 */
package com.garvefen.kankan.tv.ui

import com.garvefen.kankan.core.domain.Video

/** items(key = ...) 的下标适配：按下标取出视频再求 key */
class TvPosterRowKeyLambda(
    private val key: (Video) -> Any,
    private val items: List<Video>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
