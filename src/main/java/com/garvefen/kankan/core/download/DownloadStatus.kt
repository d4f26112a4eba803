/*
 * Download task states: QUEUED and RUNNING are active; COMPLETED, FAILED, CANCELED terminal;
 * PAUSED is neither.
 */
package com.garvefen.kankan.core.download

import kotlinx.serialization.Serializable

@Serializable
enum class DownloadStatus {
  QUEUED,
  RUNNING,
  PAUSED,
  COMPLETED,
  FAILED,
  CANCELED;

  val isActive: Boolean get() = this == QUEUED || this == RUNNING

  val isTerminal: Boolean get() = this == COMPLETED || this == FAILED || this == CANCELED
}
