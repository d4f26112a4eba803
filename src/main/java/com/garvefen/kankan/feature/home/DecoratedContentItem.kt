/*
 * Draws the home section found at a given index of the held list as a section block. The
 * detail-opening callback is passed through unchanged.
 */
package com.garvefen.kankan.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garvefen.kankan.core.domain.HomeSection

internal class DecoratedContentItem(
    private val items: List<HomeSection>,
    private val onOpenDetail: Function1<String, Unit>,
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        HomeSectionBlock(section = items[index], onOpenDetail = onOpenDetail)
    }
}
