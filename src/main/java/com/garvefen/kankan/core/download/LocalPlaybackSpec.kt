/*
 * Bundles a task's local playback details; by default the kind is COMPLETED and playback starts at
 * 0 ms.
 */
package com.garvefen.kankan.core.download

data class LocalPlaybackSpec(
    val taskId: String,
    val url: String,
    val format: String,
    val title: String,
    val episodeName: String,
    val kind: LocalPlaybackKind = LocalPlaybackKind.COMPLETED,
    val startPositionMs: Long = 0,
) {
    /**
     * True only for STREAMING; COMPLETED and PARTIAL both count as not growing.
     */
    val isGrowing: Boolean
        get() = kind == LocalPlaybackKind.STREAMING
}
