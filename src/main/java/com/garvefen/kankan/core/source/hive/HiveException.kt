package com.garvefen.kankan.core.source.hive

/**
 * A failure of the video API; [stage] tells the callers which message to show.
 */
class HiveException(
    val stage: Stage,
    message: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause) {
    enum class Stage { NETWORK, PROTO_DISABLED, UNAUTHORIZED, PARSE, REMOTE }
}
