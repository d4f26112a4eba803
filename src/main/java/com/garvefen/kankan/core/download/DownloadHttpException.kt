/*
 * An exception that keeps an integer status, readable afterwards, alongside its message.
 */
package com.garvefen.kankan.core.download

class DownloadHttpException(val status: Int, message: String) : Exception(message)
