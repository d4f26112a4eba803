package com.garvefen.kankan.core.watchtogether

/** VideoTogether error with kind for retry/prompt decisions.
 * VideoTogether 错误类，携带可用于重试/提示判定的 kind。
 */
class VideoTogetherException(
    val kind: Kind,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /**
     * Callers decide retry from this. Network and Timeout count as network-like, while Business
     * and Parse do not.
     */
    enum class Kind {
        /** Network failure. / 网络失败。 */
        Network,

        /** Timeout. / 超时。 */
        Timeout,

        /** Server business error. / 服务端业务错误。 */
        Business,

        /** JSON/response parse failure. / JSON/响应解析失败。 */
        Parse,
    }

    /** Whether this is a network or timeout failure.
     * 是否为网络或超时失败。
     */
    val isNetworkLike: Boolean get() = kind == Kind.Network || kind == Kind.Timeout
}
