package com.garvefen.kankan.core.update

import kotlinx.serialization.Serializable

/**
 * 更新清单，所有字段缺省时取默认值。
 */
@Serializable
data class UpdateManifest(
    val versionCode: Int = 0,
    val versionName: String = "",
    val apkUrl: String = "",
    val apkSize: Long = 0,
    val apkMd5: String = "",
    val releaseNotes: String = "",
    val forceUpdate: Boolean = false,
    val minSupportedVersionCode: Int = 0,
    val publishedAt: String = "",
) {
    /** 把 releaseNotes 拆成去空白的非空行。 */
    val notesList: List<String>
        get() = releaseNotes
            .split('\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
}
