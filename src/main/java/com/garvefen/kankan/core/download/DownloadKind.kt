/*
 * Two download kinds, progressive and HLS, serialized with kotlinx.serialization by name.
 */
package com.garvefen.kankan.core.download

import kotlinx.serialization.Serializable

@Serializable
enum class DownloadKind { PROGRESSIVE, HLS }
