package com.garvefen.kankan.core.update

/** 系统安装状态一次回调的封装。 */
data class InstallEvent(
    val status: Int,
    val message: String,
    val needsInstallPermission: Boolean = false,
)
