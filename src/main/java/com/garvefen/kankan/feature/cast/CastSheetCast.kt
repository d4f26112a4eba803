/*
 * Passes the cast request straight to the controller, replacing a blank title with a fixed
 * fallback label; the start position goes through unchanged.
 */
package com.garvefen.kankan.feature.cast

import com.garvefen.kankan.core.cast.CastController
import com.garvefen.kankan.core.cast.CastMedia

/**
 * 推送到投屏设备：交给 [CastController.cast]，标题为空时回落「屏间」。
 */
suspend fun castSheetCast(
    controller: CastController,
    target: CastMedia,
    title: String,
    startPositionMs: Long,
) {
    controller.cast(
        target,
        title.ifBlank { "屏间" },
        startPositionMs,
    )
}
