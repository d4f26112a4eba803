/*
 * An exception that carries only a message and no cause.
 */
package com.garvefen.kankan.core.download

class DownloadFailure(message: String) : Exception(message)
