/*
 * Models the casting lifecycle as a sealed set of states: idle, scanning, connecting to a device,
 * casting, or error. Only Casting carries playback details; the helpers below read from whichever
 * state is current.
 */
package com.garvefen.kankan.core.cast

/**
 * 投屏状态机。
 */
sealed interface CastState {
    /** 未启用投屏 */
    data object Idle : CastState

    /** 正在扫描可用设备 */
    data object Scanning : CastState

    /** 正在连接到设备 */
    data class Connecting(val device: CastDevice) : CastState

    /** 已在投屏 */
    data class Casting(
        val device: CastDevice,
        val title: String = "",
        val playing: Boolean = false,
        val positionMs: Long = 0,
        val durationMs: Long = 0,
        /** 若 true 表示经由中转推送 */
        val viaRelay: Boolean = false,
        val error: String? = null,
    ) : CastState

    /** 错误 */
    data class Error(val message: String) : CastState

    val isCasting: Boolean get() = this is Casting
    /**
     * Returns null while Connecting, even though deviceName already reports that device.
     */
    val castingDevice: CastDevice? get() = (this as? Casting)?.device
    /**
     * Idle, Scanning and Error give an empty string.
     */
    val deviceName: String get() = when (this) {
        is Casting -> device.displayName
        is Connecting -> device.displayName
        else -> ""
    }
}
