/*
 * Carries a logged-in user's profile fields and token as a kotlinx-serializable value.
 */
package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when any key is absent.
 */
@Serializable
data class LoginUserDto(
    val id: Long = 0,
    val username: String = "",
    val nickname: String = "",
    val phone: String = "",
    val avatar: String = "",
    val headImg: String = "",
    val token: String = ""
)
