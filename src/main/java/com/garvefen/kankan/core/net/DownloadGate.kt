package com.garvefen.kankan.core.net

/** Is a download allowed to start / continue network traffic right now? */
enum class DownloadGate {
    /** Good to go. */
    ALLOWED,
    /** User enabled Wi-Fi-only; not on Wi-Fi yet — wait. */
    NEED_WIFI,
    /** On mobile and a confirmation is required before continuing. */
    NEED_MOBILE_CONFIRM,
    /** No usable network. */
    OFFLINE,
}
