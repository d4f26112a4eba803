/*
 * Lists three kinds of local playback; only STREAMING marks a spec as growing.
 */
package com.garvefen.kankan.core.download

enum class LocalPlaybackKind {
    COMPLETED,
    PARTIAL,
    STREAMING,
}
