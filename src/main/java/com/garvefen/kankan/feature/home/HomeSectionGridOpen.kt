/*
 * Click handler for the grid: when invoked, it passes the captured video's id to the open-detail
 * callback.
 */
package com.garvefen.kankan.feature.home

import com.garvefen.kankan.core.domain.Video

internal class HomeSectionGridOpen(
    private val onOpenDetail: Function1<String, Unit>,
    private val video: Video,
) : Function0<Unit> {
    override fun invoke() {
        onOpenDetail(video.id)
    }
}
