package com.garvefen.kankan.core.player

/**
 * Resolves a local playable [taskId] to an [OfflineMedia].
 */
interface OfflineMediaResolver {
    /** Returns the offline playable group, or null when [taskId] is not locally available. */
    suspend fun resolve(taskId: String): OfflineMedia?
}
