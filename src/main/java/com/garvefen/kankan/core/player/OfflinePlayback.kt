package com.garvefen.kankan.core.player

import java.io.File

/**
 * Normalizes a local episode path to a URI. Values starting with `file:`, `content:` or `http` are
 * returned trimmed but otherwise unchanged; a raw filesystem path becomes a `file://` URI, falling back
 * to the trimmed input if the conversion fails.
 */
internal fun localFileUri(raw: String): String {
    val s = raw.trim()
    // Blank stays blank, since File("") would otherwise become a URI for the working directory.
    if (s.isEmpty()) return s
    // The "http" prefix also covers https.
    if (
        s.startsWith("file:") || s.startsWith("content:") || s.startsWith("http")
    ) return s
    return runCatching { File(s).toURI().toString() }.getOrDefault(s)
}
