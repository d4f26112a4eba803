/*
 * Serializable map of string parts keyed by integer; missing input decodes to an empty map.
 */
package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.Serializable

@Serializable
data class ProtoRsaPublic(val parts: Map<Int, String> = emptyMap())
