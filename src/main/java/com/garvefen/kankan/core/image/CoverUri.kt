package com.garvefen.kankan.core.image

/**
 * Normalises a cover URL: protocol-relative `//...` gets `https:`, known schemes
 * (`data:`, `file:`, `content:`, `http://`, `https://`) pass through, anything else
 * gets an `https://` prefix.
 */
object CoverUri {
    fun wrap(raw: String?): String {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return ""
        if (s.startsWith("//")) return "https:$s"
        if (
            s.startsWith("data:") || s.startsWith("file:") || s.startsWith("content:") ||
            s.startsWith("http://") || s.startsWith("https://")
        ) {
            return s
        }
        return "https://$s"
    }
}
