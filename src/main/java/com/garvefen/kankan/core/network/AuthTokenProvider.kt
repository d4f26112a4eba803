/*
 * Holds one observable access token in a StateFlow. The constructor and update() both trim input
 * and store null for null or blank values, so readers never see a whitespace-only token.
 */
package com.garvefen.kankan.core.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 可观察的访问令牌；首尾空白会被去掉，空值归一为 null。
 *
 * 读写都走一个 [StateFlow]，所有调用方共享同一份最新快照。
 */
class AuthTokenProvider(initial: String? = null) {
    private val _token = MutableStateFlow(initial?.trim().takeIf { !it.isNullOrEmpty() })

    val token: StateFlow<String?> = _token.asStateFlow()

    fun current(): String? = _token.value

    fun update(token: String?) {
        _token.value = token?.trim().takeIf { !it.isNullOrEmpty() }
    }

    fun clear() {
        _token.value = null
    }
}
