package com.garvefen.kankan.core.data.account

/**
 * 以当前时间毫秒作为时间源。
 */
private object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock time, so it can jump backwards when the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
