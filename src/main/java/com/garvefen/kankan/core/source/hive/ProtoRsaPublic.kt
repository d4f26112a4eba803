package com.garvefen.kankan.core.source.hive

/**
 * Defaults to an empty map, so a no-argument instance holds no parts.
 */
data class ProtoRsaPublic(val parts: Map<Int, String> = emptyMap())
