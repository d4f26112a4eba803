package com.garvefen.kankan.core.download

/**
 * Declares no members, state or behaviour of its own.
 */
class DownloadManagerExternalSyntheticBackportWithForwarding0
