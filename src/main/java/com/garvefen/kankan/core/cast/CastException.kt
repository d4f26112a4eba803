/*
 * A plain Exception subclass that carries only a message.
 */
package com.garvefen.kankan.core.cast

class CastException(message: String) : Exception(message)
