package com.garvefen.kankan.core.data.account

import com.garvefen.kankan.core.domain.AccountUser
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding fills absent ones with zero, empty strings or null.
 */
@Serializable
internal data class StoredUser(
    val userId: Long = 0,
    val username: String = "",
    val nickname: String = "",
    val avatarId: String? = null,
    val vipExpiredAt: String = "",
) {
    fun toDomain(): AccountUser = AccountUser(
        userId = userId,
        username = username,
        nickname = nickname,
        avatarId = avatarId,
        vipExpiredAt = vipExpiredAt,
    )

    companion object {
        fun of(user: AccountUser): StoredUser = StoredUser(
            userId = user.userId,
            username = user.username,
            nickname = user.nickname,
            avatarId = user.avatarId,
            vipExpiredAt = user.vipExpiredAt,
        )
    }
}
