package com.garvefen.kankan.core.watchtogether

/** VideoTogether endpoint bases.
 * VideoTogether 端点 base。
 */
object VideoTogetherEndpoints {

    /** Primary service. / 主力服务。 */
    const val PRIMARY = "https://vt.panghair.com:5000"

    /** Mirror endpoint. / 镜像端点。 */
    const val CN_MIRROR = "https://api.videotogether.cn"

    /** Default endpoint list. / 默认端点列表。 */
    val DEFAULT_BASES: List<String> = listOf(PRIMARY, CN_MIRROR)

    /** Build browser-WebSocket URL from HTTP(S) base.
     * 由 HTTP(S) base 派生浏览器 WebSocket URL。
     */
    fun wsUrl(base: String, language: String = VideoTogetherProtocol.LANGUAGE): String {
        val scheme = when {
            base.startsWith("https://", ignoreCase = true) -> "wss://" + base.removePrefix("https://")
            base.startsWith("http://", ignoreCase = true) -> "ws://" + base.removePrefix("http://")
            else -> "wss://$base"
        }
        return scheme.trimEnd('/') + "/ws?language=$language"
    }
}
